// Stand-in for WebLogic's management API, not WebLogic itself: it reaches the stand-in server
// (weblogic.StubServer) through the JDK's JMX over RMI. Real deployments put WebLogic's own classes
// on the classpath instead.
package weblogic.management;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class Helper {

  /**
   * Connects to the server named serverName at serverURL (t3://host:port) with the given
   * credentials. Each read through the returned home's MBeans goes to the server.
   */
  public static MBeanHome getMBeanHome(String user, String password, String serverURL, String serverName)
      throws IOException {
    URI uri = URI.create(serverURL);
    JMXServiceURL jmxURL = new JMXServiceURL(
        "service:jmx:rmi:///jndi/rmi://" + uri.getHost() + ":" + uri.getPort() + "/" + serverName);
    MBeanServerConnection connection = JMXConnectorFactory
        .connect(jmxURL, Map.of(JMXConnector.CREDENTIALS, new String[] {user, password}))
        .getMBeanServerConnection();
    return type -> {
      try {
        Class<?> mbeanInterface = Class.forName("weblogic.management.runtime." + type + "MBean");
        Set<Object> beans = new HashSet<>();
        for (ObjectName name : connection.queryNames(new ObjectName("*:Type=" + type + ",*"), null)) {
          beans.add(JMX.newMBeanProxy(connection, name, mbeanInterface));
        }
        return beans;
      } catch (Exception e) {
        throw new IllegalStateException("Cannot read MBeans of type " + type, e);
      }
    };
  }
}
