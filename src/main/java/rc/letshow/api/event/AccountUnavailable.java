/*
 * Immutable holder of one int result code, fixed by the constructor.
 */
package rc.letshow.api.event;

public class AccountUnavailable {
    private final int result;

    public AccountUnavailable(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }

}
