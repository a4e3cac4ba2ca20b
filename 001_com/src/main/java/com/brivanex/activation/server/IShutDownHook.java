package com.brivanex.activation.server;

// Interface for shutdown hook
interface IShutDownHook {
    /**
     * Run at JVM shutdown through the ShutDownHook each implementer registers.
     */
    public void exitHandler();
}
