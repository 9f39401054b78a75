// Part of a plain stand-in for the SIP engine, which is not served here.
package org.linphone.core;

public interface LinphoneContent {
}
