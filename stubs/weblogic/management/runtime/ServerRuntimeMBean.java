// Stand-in for WebLogic's management API, not WebLogic itself: only what ExecQueueFetcher calls.
package weblogic.management.runtime;

import weblogic.management.WebLogicMBean;

public interface ServerRuntimeMBean extends WebLogicMBean {
  String getWeblogicVersion();
}
