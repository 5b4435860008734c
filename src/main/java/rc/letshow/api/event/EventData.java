package rc.letshow.api.event;

/**
 * EventBus payload: an int type code plus untyped data and tag; receivers switch on type and cast
 * data and tag to whatever the sender put there. Unset slots stay null.
 */
public class EventData {

    public int type;
    public Object data;
    public Object tag;

    public EventData(int type) {
        this.type = type;
    }

    public EventData(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public EventData(int type, Object data, Object tag) {
        this.type = type;
        this.data = data;
        this.tag = tag;
    }
}
