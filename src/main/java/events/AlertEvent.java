package events;

/** Posted on EventBus for the Home screen; 400: phone state permission granted. */
public class AlertEvent {
    public final int code;

    public AlertEvent(int code) {
        this.code = code;
    }
}
