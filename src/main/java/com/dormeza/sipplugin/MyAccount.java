package com.dormeza.sipplugin;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * A SIP account whose registration events go to the app's observer.
 */
class MyAccount extends Account {
    MyAccount(AccountConfig config) {
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        MyApp.observer.notifyRegState(prm.getCode(), prm.getReason(), (int) prm.getExpiration());
    }
}
