/*
 * Lists the activity lifecycle stages. Each constant carries an upper-case label, which getState
 * returns.
 */
package rc.letshow.util;

public enum ActivityState {
    
    STATE_UNDEFINED("UNDEFINED"),
    STATE_CREATED("CREATED"),
    STATE_RESTARTED("RESTARTED"),
    STATE_STARTED("STARTED"),
    STATE_RESUMED("RESUMED"),
    STATE_PAUSED("PAUSED"),
    STATE_STOPPED("STOPPED"),
    STATE_DESTROYED("DESTROYED"),
    ;
    private String  state;
    
    ActivityState(String state) {
        this.state = state;
    }
    
    public String getState() {
        return state;
    }
}
