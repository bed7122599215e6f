/*
 * Stand-in for Android's address parsing in VpnService.Builder's String overloads, which the JVM
 * lacks (InetAddress.parseNumericAddress): they go through InetAddress.getByName instead, so that
 * KSVPNService's establish() runs under Robolectric; and for the tun device that establish()
 * opens, which stands here as one end of a pipe.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.net.InetAddress;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	@RealObject
	VpnService.Builder builder;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) throws Exception {
		return builder.addAddress(InetAddress.getByName(address), prefixLength);
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) throws Exception {
		return builder.addRoute(InetAddress.getByName(address), prefixLength);
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) throws Exception {
		return builder.addDnsServer(InetAddress.getByName(address));
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws Exception {
		return ParcelFileDescriptor.createPipe()[0];
	}
}
