// Stand-in for the Folia API: a scheduled task; exists so that the plugin's Folia branch compiles.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
