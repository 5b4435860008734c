/*
 * Contract for work that can be cancelled and asked whether it was.
 */
package rc.letshow.common.task;

public interface ITask {

    public void cancelTask();
    public boolean isCancel();

}
