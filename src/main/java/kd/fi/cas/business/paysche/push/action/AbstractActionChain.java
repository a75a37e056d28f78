/*
 * One step of a push executor's chain: execute runs this step's doExecute and then the next step,
 * so a failing step stops the chain. setNext links the next step and returns it, so a chain is
 * written a.setNext(b).setNext(c).
 */
package kd.fi.cas.business.paysche.push.action;

public abstract class AbstractActionChain {

    private AbstractActionChain next;

    /** A step that runs the given work. */
    public static AbstractActionChain of(Runnable work) {
        return new AbstractActionChain() {
            @Override
            public void doExecute() {
                work.run();
            }
        };
    }

    public AbstractActionChain setNext(AbstractActionChain next) {
        this.next = next;
        return next;
    }

    public void execute() {
        doExecute();
        if (next != null) {
            next.execute();
        }
    }

    public abstract void doExecute();
}
