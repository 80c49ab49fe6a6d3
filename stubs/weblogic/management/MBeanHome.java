// Stand-in for WebLogic's management API, not WebLogic itself: only what ExecQueueFetcher calls.
package weblogic.management;

import java.util.Set;

public interface MBeanHome {
  /** Returns proxies of the server's MBeans of the given type, such as "ExecuteQueueRuntime". */
  Set getMBeansByType(String type);
}
