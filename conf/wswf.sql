create table bpelengine (startTime varchar(32));
create table bpelinstance (InstanceID varchar(64) primary key, Type varchar(255), BeginTime varchar(32), FinishTime varchar(32), Status varchar(32));
create table bpelactivity (InstanceID varchar(64), Name varchar(255), Type varchar(64), BeginTime varchar(32), FinishTime varchar(32), Status varchar(32), TransactionID varchar(64));
