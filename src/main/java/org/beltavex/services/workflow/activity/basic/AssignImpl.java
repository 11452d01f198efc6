/*
 * Carries out an assign activity in which each copy child writes one variable part. The value
 * comes either from an evaluated expression or from another variable's part, and the target value
 * is printed before and after. The work sits between startProcess and endProcess, so the activity
 * record spans all copies.
 */
package org.beltavex.services.workflow.activity.basic;

import java.util.Stack;

import org.beltavex.metaset.Metaset;
import org.beltavex.services.workflow.activity.ActivityImpl;
import org.beltavex.services.workflow.context.WorkflowRuntimeContext;
import org.beltavex.services.workflow.expression.GeneralExpression;

public class AssignImpl extends ActivityImpl {
	public void process() {
        super.process();
        startProcess();
        
    	Metaset copys = activity.filter(".\\copy");
        for (int i = 0; i < copys.getChilds().size(); i++) {
            Metaset copy = (Metaset) copys.getChilds().get(i);
            // Each copy must hold at least two children, the source first and the target second;
            // with fewer, get(1) throws.
            Metaset from = (Metaset) copy.getChilds().get(0);
            Metaset to = (Metaset) copy.getChilds().get(1);
            String expression = from.selector(".\\", "expression");
            String toVariable = to.selector(".\\", "variable");
            String toPart = to.selector(".\\", "part");
            // An expression attribute on the source wins, and any variable and part attributes on
            // that same source are then ignored.
            if (expression != null) {
                exp2partOfVar(expression, toVariable, toPart);
            } else {
                String fromVariable = from.selector(".\\", "variable");
                String fromPart = from.selector(".\\", "part");
                partOfVar2partOfVar(fromVariable, fromPart, toVariable, toPart);
            }
        }
        
        endProcess();
    }

    private void exp2partOfVar(String exp, String var, String part) {
    	// Read before writing so the printed TO line shows the old value.
    	String original = new String(rc.getVariables().getVarPartValue(var, part));
        // If evaluation throws, the trace is printed, the target keeps its old value and the
        // assign still completes.
        try {
			rc.getVariables().setVarPartValue(var, part,
					GeneralExpression.getExpressionValue(exp));
		} catch (Exception e) {
			e.printStackTrace();
		}
        System.out.println("Expression: " + exp);
        System.out.println("TO  variable: " + var + "  part: " + part + "  value: " + original);
        System.out.println("After assign");
        System.out.println("variable: " + var + "  part: " + part + "  value: " 
        		+ rc.getVariables().getVarPartValue(var, part));
    }

    private void partOfVar2partOfVar(String Fvar, String Fpart, String Tvar, String Tpart) {
        String original = new String(rc.getVariables().getVarPartValue(Tvar, Tpart));
        rc.getVariables().setVarPartValue(Tvar, Tpart, rc.getVariables().getVarPartValue(Fvar, Fpart));
        System.out.println("FROM  variable: " + Fvar + "  part: " + Fpart + "  value: " 
        		+ rc.getVariables().getVarPartValue(Fvar, Fpart));
        System.out.println("TO  variable: " + Tvar + "  part: " + Tpart + "  value: " + original);
        System.out.println("After assign");
        System.out.println("variable: " + Tvar + "  part: " + Tpart + "  value: " 
        		+ rc.getVariables().getVarPartValue(Tvar, Tpart));
    }
    
    public AssignImpl(Metaset activity, WorkflowRuntimeContext rc, Stack stack) {
        super(activity, rc, stack);
    }
}
