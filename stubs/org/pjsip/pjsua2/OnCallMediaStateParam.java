// Stand-in for pjsua2's OnCallMediaStateParam: the call's media is in the call.
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
