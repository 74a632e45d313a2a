package events;

/** Posted on EventBus for the Flashlight screen; 200: microphone granted, 300: camera granted. */
public class ActionEvent {
    public final int code;

    public ActionEvent(int code) {
        this.code = code;
    }
}
