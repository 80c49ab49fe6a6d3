// Stand-in for a WebLogic server, not WebLogic itself: it serves one ServerRuntime MBean and one
// ExecuteQueueRuntime MBean per configured queue, with fixed counts, over the JDK's JMX over RMI,
// so that the execute-queue agent can run and be tested without WebLogic.
package weblogic;

import java.io.FileInputStream;
import java.net.URI;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;
import weblogic.management.runtime.ExecuteQueueRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

public class StubServer {

  /**
   * Starts a server from these keys: url (t3://host:port), username, password, name, version, and
   * one queue.NAME=idle,pending,serviced entry per execute queue.
   */
  public static JMXConnectorServer start(Properties props) throws Exception {
    URI url = URI.create(props.getProperty("url"));
    String name = props.getProperty("name");
    String version = props.getProperty("version");
    String[] login = {props.getProperty("username"), props.getProperty("password")};

    MBeanServer server = MBeanServerFactory.newMBeanServer();
    ServerRuntimeMBean runtime = new ServerRuntimeMBean() {
      public String getName() { return name; }
      public String getWeblogicVersion() { return version; }
    };
    server.registerMBean(new StandardMBean(runtime, ServerRuntimeMBean.class),
        new ObjectName("weblogic:Type=ServerRuntime,Name=" + name));
    for (String key : props.stringPropertyNames()) {
      if (key.startsWith("queue.")) {
        String queue = key.substring("queue.".length());
        String[] counts = props.getProperty(key).split(",");
        int idle = Integer.parseInt(counts[0].trim());
        int pending = Integer.parseInt(counts[1].trim());
        int serviced = Integer.parseInt(counts[2].trim());
        ExecuteQueueRuntimeMBean bean = new ExecuteQueueRuntimeMBean() {
          public String getName() { return queue; }
          public int getExecuteThreadCurrentIdleCount() { return idle; }
          public int getPendingRequestCurrentCount() { return pending; }
          public int getServicedRequestTotalCount() { return serviced; }
        };
        server.registerMBean(new StandardMBean(bean, ExecuteQueueRuntimeMBean.class),
            new ObjectName("weblogic:Type=ExecuteQueueRuntime,Name=" + queue));
      }
    }

    JMXAuthenticator authenticator = credentials -> {
      if (!(credentials instanceof String[] && Arrays.equals(login, (String[]) credentials))) {
        throw new SecurityException("Invalid username or password");
      }
      return new Subject();
    };
    // Clients reach the exported objects at the url's host.
    System.setProperty("java.rmi.server.hostname", url.getHost());
    LocateRegistry.createRegistry(url.getPort());
    JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(
        new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort() + "/" + name),
        Map.of(JMXConnectorServer.AUTHENTICATOR, authenticator), server);
    connector.start();
    return connector;
  }

  /** Runs the server described by the properties file args[0] until it is killed. */
  public static void main(String[] args) throws Exception {
    Properties props = new Properties();
    try (FileInputStream in = new FileInputStream(args[0])) {
      props.load(in);
    }
    start(props);
    System.out.println("Stand-in WebLogic server '" + props.getProperty("name") + "' ready at "
        + props.getProperty("url"));
    Thread.currentThread().join();
  }
}
