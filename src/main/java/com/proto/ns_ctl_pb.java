package com.proto;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.UnknownFieldSet;

/**
 * Control messages of the NS video SDK, as plain protobuf classes (no .proto is in the project).
 * nsc_msg is what the native engine hands to NsSdkMain.nss_cb; its fields are kept as parsed
 * wire fields, since no reader of them exists in the code.
 */
public final class ns_ctl_pb {
    private ns_ctl_pb() {
    }

    public static final class nsc_msg {
        private final UnknownFieldSet fields;

        private nsc_msg(UnknownFieldSet fields) {
            this.fields = fields;
        }

        public static nsc_msg parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return new nsc_msg(UnknownFieldSet.parseFrom(data));
        }

        /** The parsed fields by field number. */
        public UnknownFieldSet getFields() {
            return fields;
        }

        @Override
        public String toString() {
            return fields.toString();
        }
    }
}
