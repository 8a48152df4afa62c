package com.talriria.enterprise.plivoutil;

import com.plivo.endpoint.Endpoint;
import com.plivo.endpoint.EventListener;
import com.plivo.endpoint.Incoming;
import com.plivo.endpoint.Outgoing;

import java.util.HashMap;

/**
 * Holds the calling-service endpoint and passes its events on to the one registered UI listener.
 * Events may arrive off the main thread; listeners post to it themselves.
 */
public class PlivoBackEnd implements EventListener {

    public enum STATE { IDLE, RINGING, ANSWERED, HANGUP, REJECTED, INVALID }

    public interface BackendListener {
        void onLogin(boolean success);

        void onLogout();

        void onIncomingCall(Incoming data, STATE callState);

        void onOutgoingCall(Outgoing data, STATE callState);

        void mediaMetrics(HashMap report);

        void onIncomingDigit(String digit);
    }

    private Endpoint endpoint;
    private BackendListener listener;

    public static PlivoBackEnd newInstance() {
        return new PlivoBackEnd();
    }

    public void init(boolean debug) {
        endpoint = Endpoint.newInstance(debug, this, Utils.options);
    }

    // The last caller wins.
    public void setListener(BackendListener listener) {
        this.listener = listener;
    }

    public void login() {
        endpoint.login(Utils.USERNAME, Utils.PASSWORD);
    }

    public void logout() {
        endpoint.logout();
    }

    // Null when not logged in.
    public Outgoing getOutgoing() {
        return endpoint.createOutgoingCall();
    }

    // EventListener

    @Override
    public void onLogin() {
        Utils.setLoggedinStatus(true);
        if (listener != null) listener.onLogin(true);
    }

    @Override
    public void onLoginFailed() {
        if (listener != null) listener.onLogin(false);
    }

    @Override
    public void onLogout() {
        Utils.setLoggedinStatus(false);
        if (listener != null) listener.onLogout();
    }

    /**
     * Not passed on: the dashboards read (Outgoing, IDLE) as "open the call layout and dial again".
     */
    @Override
    public void onOutgoingCall(Outgoing outgoing) {
    }

    @Override
    public void onOutgoingCallRinging(Outgoing outgoing) {
        if (listener != null) listener.onOutgoingCall(outgoing, STATE.RINGING);
    }

    @Override
    public void onOutgoingCallAnswered(Outgoing outgoing) {
        if (listener != null) listener.onOutgoingCall(outgoing, STATE.ANSWERED);
    }

    @Override
    public void onOutgoingCallHangup(Outgoing outgoing) {
        if (listener != null) listener.onOutgoingCall(outgoing, STATE.HANGUP);
    }

    @Override
    public void onOutgoingCallRejected(Outgoing outgoing) {
        if (listener != null) listener.onOutgoingCall(outgoing, STATE.REJECTED);
    }

    @Override
    public void onOutgoingCallInvalid(Outgoing outgoing) {
        if (listener != null) listener.onOutgoingCall(outgoing, STATE.INVALID);
    }
}
