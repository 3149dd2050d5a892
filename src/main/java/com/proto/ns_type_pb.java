package com.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shared types of the NS video SDK, as plain protobuf classes (no .proto is in the project).
 * ns_call_op_info { string src_name = 1; string dst_name = 2; repeated ns_op_info op = 3; }
 * ns_op_info { string target = 1; string direct = 2; }
 */
public final class ns_type_pb {
    private ns_type_pb() {
    }

    public static final class ns_op_info {
        private String target = "";
        private String direct = "";

        public String getTarget() {
            return target;
        }

        public String getDirect() {
            return direct;
        }

        public static ns_op_info parseFrom(byte[] data) throws InvalidProtocolBufferException {
            ns_op_info m = new ns_op_info();
            try {
                CodedInputStream in = CodedInputStream.newInstance(data);
                for (int tag; (tag = in.readTag()) != 0; ) {
                    switch (tag >>> 3) {
                        case 1: m.target = in.readStringRequireUtf8(); break;
                        case 2: m.direct = in.readStringRequireUtf8(); break;
                        default: in.skipField(tag);
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            return m;
        }
    }

    public static final class ns_call_op_info {
        private String srcName = "";
        private String dstName = "";
        private final List<ns_op_info> op = new ArrayList<>();

        public String getSrcName() {
            return srcName;
        }

        public String getDstName() {
            return dstName;
        }

        public List<ns_op_info> getOpList() {
            return Collections.unmodifiableList(op);
        }

        public int getOpCount() {
            return op.size();
        }

        public static ns_call_op_info parseFrom(byte[] data) throws InvalidProtocolBufferException {
            ns_call_op_info m = new ns_call_op_info();
            try {
                CodedInputStream in = CodedInputStream.newInstance(data);
                for (int tag; (tag = in.readTag()) != 0; ) {
                    switch (tag >>> 3) {
                        case 1: m.srcName = in.readStringRequireUtf8(); break;
                        case 2: m.dstName = in.readStringRequireUtf8(); break;
                        case 3: m.op.add(ns_op_info.parseFrom(in.readByteArray())); break;
                        default: in.skipField(tag);
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e;
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e);
            }
            return m;
        }
    }
}
