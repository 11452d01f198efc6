/*
 * Blocks the instance thread until a deadline taken from the activity's for or until attribute;
 * pick also uses getDeadline for its alarm.
 */
package org.beltavex.services.workflow.activity.basic;

import java.util.Date;
import java.util.Stack;

import javax.xml.datatype.DatatypeFactory;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;
import org.beltavex.services.workflow.expression.GeneralExpression;

/**
 * waits for a duration or until a dateTime.
 */
public class WaitImpl extends ActivityImpl {

	public void process() {
		super.process();
		startProcess();
		long time = getDeadline(activity) - System.currentTimeMillis();
		// A deadline that has already passed skips the sleep; an interrupt ends the wait early.
		if (time > 0) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		endProcess();
	}

	/**
	 * @return the time in ms that the "for" or "until" of the activity names.
	 */
	public static long getDeadline(Metaset activity) {
		String duration = activity.selector(".\\", "for");
		String until = activity.selector(".\\", "until");
		try {
			DatatypeFactory factory = DatatypeFactory.newInstance();
			// for wins when both are present, and the duration is measured from now, e.g. PT5S
			// gives now plus 5000 ms.
			if (duration != null)
				return System.currentTimeMillis()
						+ factory.newDuration(GeneralExpression.getExpressionValue(duration)).getTimeInMillis(new Date());
			return factory.newXMLGregorianCalendar(GeneralExpression.getExpressionValue(until)).toGregorianCalendar()
					.getTimeInMillis();
		} catch (Exception e) {
			// Any parse failure is rethrown with both attribute values in the message.
			throw new IllegalArgumentException(duration + " " + until, e);
		}
	}

	public WaitImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack) {
		super(activity, rc, stack);
	}
}
