/*
 * Enum of the library's event codes, each constant tied to one C2CHandle.Message value and also
 * carrying mutable per-dispatch data. Because an enum constant is a single shared instance,
 * setLine, setSubEvent and the info setters change state that every holder of that constant sees,
 * so a later dispatch of the same event replaces what an earlier one left. getInfo turns the
 * current line and sub-event into a log line.
 */
package com.norvevia.c2c;

/**
 * One constant per C2CHandle.Message code, looked up by value. C2CHandle updates the found
 * constant (line, sub-event, attached info) before handing it to the listeners, so each constant
 * carries what its last dispatch set.
 */
public enum C2CEvent {
    /**
     * The order here sets only ordinal(); intValue comes from the argument, so reordering or
     * adding constants leaves every code unchanged.
     */
    C2C_REGISTERING( C2CHandle.Message.C2C_REGISTERING ),
    C2C_REGISTER_AGAIN( C2CHandle.Message.C2C_REGISTER_AGAIN ),
    C2C_REGISTER_DONE( C2CHandle.Message.C2C_REGISTER_DONE ),
    C2C_REGISTER_FAIL( C2CHandle.Message.C2C_REGISTER_FAIL ),
    C2C_OUTGOING_STATE( C2CHandle.Message.C2C_OUTGOING_STATE ),
    C2C_OUTGOING_ERROR( C2CHandle.Message.C2C_OUTGOING_ERROR ),
    C2C_INCOMING_STATE( C2CHandle.Message.C2C_INCOMING_STATE ),
    C2C_INCOMING_ERROR( C2CHandle.Message.C2C_INCOMING_ERROR ),
    C2C_REMOTE_RSP( C2CHandle.Message.C2C_REMOTE_RSP ),
    C2C_P2P_MODE( C2CHandle.Message.C2C_P2P_MODE ),
    C2C_RELAY_MODE( C2CHandle.Message.C2C_RELAY_MODE ),
    C2C_RECV_BUSY( C2CHandle.Message.C2C_RECV_BUSY ),
    C2C_RECV_404( C2CHandle.Message.C2C_RECV_404 ),
    C2C_CALL_TERMINATED( C2CHandle.Message.C2C_CALL_TERMINATED ),
    C2C_CONNECT_TIMEOUT( C2CHandle.Message.C2C_CONNECT_TIMEOUT ),
    C2C_LAN_SCAN_TIMEOUT( C2CHandle.Message.C2C_LAN_SCAN_TIMEOUT ),
    C2C_LAN_SCAN_ERROR( C2CHandle.Message.C2C_LAN_SCAN_ERROR ),
    C2C_NOANSWER( C2CHandle.Message.C2C_NOANSWER ),
    C2C_PACKET_LOSS( C2CHandle.Message.C2C_PACKET_LOSS ),
    C2C_QOS_LEVEL_DOWN( C2CHandle.Message.C2C_QOS_LEVEL_DOWN ),
    C2C_QOS_LEVEL_UP( C2CHandle.Message.C2C_QOS_LEVEL_UP ),
    C2C_CONNECT_STATE( C2CHandle.Message.C2C_CONNECT_STATE ),
    C2C_CONNECT_ERROR( C2CHandle.Message.C2C_CONNECT_ERROR ),
    C2C_CONNECT_P2P( C2CHandle.Message.C2C_CONNECT_P2P ),
    C2C_CONNECT_RELAY( C2CHandle.Message.C2C_CONNECT_RELAY ),
    C2C_LOGOUT_BY_SVR( C2CHandle.Message.C2C_LOGOUT_BY_SVR ),
    C2C_RELEASE_DONE( C2CHandle.Message.C2C_RELEASE_DONE ),
    C2C_RELEASE_FAIL( C2CHandle.Message.C2C_RELEASE_FAIL ),
    C2C_RECV_ALERT( C2CHandle.Message.C2C_RECV_ALERT ),
    C2C_SETUP_DONE( C2CHandle.Message.C2C_SETUP_DONE ),
    C2C_SETUP_ERROR( C2CHandle.Message.C2C_SETUP_ERROR ),
    C2C_RECV_4XX( C2CHandle.Message.C2C_RECV_4XX ),
    C2C_ARDT_DONE( C2CHandle.Message.C2C_ARDT_DONE ),
    C2C_ARDT_FAIL( C2CHandle.Message.C2C_ARDT_FAIL ),
    C2C_RELEASE_REQ( C2CHandle.Message.C2C_RELEASE_REQ ),
    C2C_ARDT_REQ( C2CHandle.Message.C2C_ARDT_REQ ),
    C2C_REQ_CANCELED( C2CHandle.Message.C2C_REQ_CANCELED ),
    C2C_INFO_MSG( C2CHandle.Message.C2C_INFO_MSG ),
    C2C_INFO_ACK( C2CHandle.Message.C2C_INFO_ACK ),
    C2C_BYTE_MESSAGE( C2CHandle.Message.C2C_BYTE_MESSAGE ),
    C2C_BYTE_ACK( C2CHandle.Message.C2C_BYTE_ACK ),
    C2C_BYTE_ERROR( C2CHandle.Message.C2C_BYTE_ERROR ),
    C2C_COMMAND_MESSAGE( C2CHandle.Message.C2C_COMMAND_MESSAGE ),
    C2C_COMMAND_ERROR( C2CHandle.Message.C2C_COMMAND_ERROR ),
    C2C_COMMAND_ACK( C2CHandle.Message.C2C_COMMAND_ACK );

    /**
     * The code given at construction; the only field that never changes.
     */
    private final int value;
    /**
     * 0 until setLine is first called, and afterwards whatever the last dispatch stored.
     */
    private int line;
    /**
     * null until set; getInfo leaves it out while null.
     */
    private C2CSubEvent subEvent;
    private C2CCallInfo callInfo;
    private C2CResourceInfo resourceInfo;
    private C2CExtraInfo extraInfo;
    private NotificationPacket notificationPacket;

    C2CEvent( int value ) {
        this.value = value;
    }

    /**
     * The C2CHandle.Message code this constant stands for.
     */
    public int intValue() {
        return value;
    }

    public int getLine() {
        return line;
    }

    public void setLine( int line ) {
        this.line = line;
    }

    public C2CSubEvent getSubEvent() {
        return subEvent;
    }

    /**
     * Setting null makes getInfo drop the sub-event again.
     */
    public void setSubEvent( C2CSubEvent subEvent ) {
        this.subEvent = subEvent;
    }

    /**
     * The event, its line and its sub-event as text, for logs.
     */
    public String getInfo() {
        return name() + " line " + line + ( subEvent == null ? "" : " " + subEvent );
    }

    /**
     * Like setLine, each of these setters overwrites the value from the previous dispatch on this
     * shared constant, and the value stays until a later call replaces it.
     */
    public void setCallInfo( C2CCallInfo callInfo ) {
        this.callInfo = callInfo;
    }

    public void setResourceInfo( C2CResourceInfo resourceInfo ) {
        this.resourceInfo = resourceInfo;
    }

    public void setExtraInfo( C2CExtraInfo extraInfo ) {
        this.extraInfo = extraInfo;
    }

    public void setNotificationPacket( NotificationPacket notificationPacket ) {
        this.notificationPacket = notificationPacket;
    }
}
