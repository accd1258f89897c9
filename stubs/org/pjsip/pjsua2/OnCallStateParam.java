// Stand-in for pjsua2's OnCallStateParam: the call's new state is in its CallInfo.
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
