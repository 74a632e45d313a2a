package provider;

import engine.Engine;

/** Holds the sound engine that music mode uses; MainScreenActivity sets it at start. */
public class EngineProvider {
    public static Engine engine;
}
