/*
 * Example for callers of the client library: remote lookups through ClientService, sent to the
 * FileTransferServer of a running server (settings Server_Socket_Link, Server_Socket_Port).
 *
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=examples.ClientExample \
 *       -Dexec.args="220.181.112.143 1"
 */
package examples;

import cn.melneria.whoisfront.AbstractService;
import cn.melneria.whoisfront.client.ClientService;
import cn.melneria.whoisfront.util.WhoisException;

public class ClientExample {

	public static void main(String[] args) throws WhoisException {
		ClientService client = ClientService.getInstance();
		System.out.println(client.getLocation(args[0], null, AbstractService.AREA_LEVEL_ALL));
		System.out.println(client.getAreaListByCode(Integer.parseInt(args[1])));
	}
}
