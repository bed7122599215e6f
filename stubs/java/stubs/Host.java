/*
 * The host's part that Android does and Robolectric does not: it creates Proxyservice and
 * KSVPNService and hands their real binders to bindService, carries messages between the activity
 * and Proxyservice as copies both ways (as the binder does between two processes), and gives the
 * user's VPN consent. An unbind, as on Android, calls no onServiceDisconnected.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.braravel.service.KSVPNService;
import com.braravel.service.Proxyservice;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

public class Host {
	public static KSVPNService vpnService;

	public static void install(Application app) {
		ShadowVpnService.setPrepareResult(null);
		// as on Android, an unbind calls no onServiceDisconnected
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		Intent proxy = new Intent(app, Proxyservice.class);
		Proxyservice service = Robolectric.buildService(Proxyservice.class, proxy).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(proxy, new ComponentName(app, Proxyservice.class),
				copying(new Messenger(service.onBind(proxy))).getBinder());
		Intent vpn = new Intent(app, KSVPNService.class);
		vpnService = Robolectric.buildService(KSVPNService.class, vpn).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(vpn, new ComponentName(app, KSVPNService.class),
				vpnService.onBind(vpn));
	}

	/** A messenger that delivers a copy of each message to target, replyTo included. */
	static Messenger copying(final Messenger target) {
		return new Messenger(new IMessenger.Stub() {
			@Override
			public void send(Message msg) throws RemoteException {
				Message copy = Message.obtain(null, msg.what);
				if (msg.peekData() != null) {
					Parcel parcel = Parcel.obtain();
					parcel.writeBundle(msg.getData());
					parcel.setDataPosition(0);
					Bundle data = parcel.readBundle(Host.class.getClassLoader());
					parcel.recycle();
					copy.setData(data);
				}
				copy.replyTo = msg.replyTo == null ? null : copying(msg.replyTo);
				target.send(copy);
			}
		});
	}
}
