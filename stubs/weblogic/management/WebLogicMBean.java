// Stand-in for WebLogic's management API, not WebLogic itself: only what ExecQueueFetcher calls.
package weblogic.management;

public interface WebLogicMBean {
  String getName();
}
