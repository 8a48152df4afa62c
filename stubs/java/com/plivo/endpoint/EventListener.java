// Stand-in for the Plivo endpoint SDK (com.plivo.endpoint), which no registry serves: the events PlivoBackEnd receives.
package com.plivo.endpoint;

public interface EventListener {
    void onLogin();

    void onLoginFailed();

    void onLogout();

    void onOutgoingCall(Outgoing outgoing);

    void onOutgoingCallRinging(Outgoing outgoing);

    void onOutgoingCallAnswered(Outgoing outgoing);

    void onOutgoingCallHangup(Outgoing outgoing);

    void onOutgoingCallRejected(Outgoing outgoing);

    void onOutgoingCallInvalid(Outgoing outgoing);
}
