/*
 * Dispatches a decoded reply by its command number. Commands 13 and 14 have their payload body
 * rebuilt through builders and posted to the given Handler as messages 7501 and 7502, wrapped
 * together with the reply's request id. Commands 1 and 2 branch on the result code in the
 * payload's f field. Every non-null payload ends by passing the raw bytes on with two table
 * strings, and both methods read the string table that the static block fills once.
 */
package cn.jpush.b.a.b;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Iterator;

import cn.jpush.a.a.af;
import cn.jpush.a.a.ao;
import cn.jpush.a.a.aq;
import cn.jpush.a.a.ar_2;
import cn.jpush.a.a.ba;
import cn.jpush.android.a_2;
import cn.jpush.android.util.z;
import cn.jpush.b.a.a.c;
import cn.jpush.b.a.a.d;
import cn.jpush.b.a.a.i;

public final class t {
	private static final String[] STRINGS;

	// Strings are stored XOR-obfuscated with a rolling five-value key.
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "" };
		String[] arrayOfString = new String[9];
		// Each character at position j is XORed with the key chosen by j % 5, so j = 7 gives 7 % 5
		// = 2 and key 92; the result table has nine slots, matching the nine inputs.
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				switch (j % 5) {
					case 0: {
						key = 104;
						break;
					}
					case 1: {
						key = 84;
						break;
					}
					case 2: {
						key = 92;
						break;
					}
					case 3: {
						key = 30;
						break;
					}
					default: {
						key = 80;
						break;
					}
				}
				chars[j] = (char) (key ^ chars[j]);
			}
			arrayOfString[index] = new String(chars).intern();
		}
		STRINGS = arrayOfString;
	}

	public static void a(Context context, Handler handler,
			i packet, byte[] data) {
		d reply = (d) packet;
		p payload = reply.a();
		// A null payload returns here, so the raw data is not handed on at the end of the method.
		if (payload == null) {
			z.e();
			return;
		}

		int cmd = payload.a;
		long rid = reply.f().a();
		z.b(STRINGS[6], STRINGS[5] + cmd + STRINGS[2] + rid);
		switch (cmd) {
			case 1: {
				af result = payload.f;
				// A null f field takes the same branch as a nonzero result code.
				if ((result != null) && (result.d() == 0)) {
					z.b();
					a_2.a(true);
					a_2.n();
				} else {
					z.b();
					a_2.a(false);
				}
				break;
			}
			case 2:
				if (payload.f.d() == 0) {
					z.b();
					a_2.a(false);

					cn.jpush.android.helpers.j.c(context);
				} else {
					z.e();
				}

				break;
			case 13:
				ba info = (ba) payload.e;
				new StringBuilder(STRINGS[3]).append(rid).append(STRINGS[4])
						.append(info.d());
				z.b();

				// Four fields are copied from the received body into a newly built instance, and
				// the handler receives that rebuilt body in place of the original.
				payload.e = ba.t().a(info.d()).a(info.f())
						.b(info.h()).c(info.j()).a();
				Message
						.obtain(handler, 7501,
								new c(rid, payload))
						.sendToTarget();
				break;
			case 14:
				refreshAndSend(handler, rid, payload);
				break;
			default:
				break;
		}

		// Reached for every command with a payload, including unknown ones that fall to the
		// default case.
		cn.jpush.android.util.a.a(context, STRINGS[0], STRINGS[1],
				data);
	}

	private static void refreshAndSend(Handler handler,
			long rid, p payload) {
		new StringBuilder(STRINGS[7]).append(rid);
		z.b();
		aq list = (aq) payload.e;
		ar_2 builder = aq.e();
		Iterator iterator = list.b().iterator();
		while (iterator.hasNext()) {
			ao item = (ao) iterator.next();
			new StringBuilder(STRINGS[8]).append(
					item.h());
			z.a();

			builder.a(ao.r().c(item.h())
					.a(item.j())
					.a(item.d()).b(item.f()).a());
		}

		// An empty list still yields a built body, just one with no items.
		payload.e = builder.a();

		Message.obtain(handler, 7502,
				new c(rid, payload)).sendToTarget();
	}
}
