/*
 * Receives WebRTC data channel messages and turns each into a face tracker result for the
 * delegate. A message is a binary property list whose root is read as an array of integers. The
 * low byte of each integer is packed into a byte array, which is decoded into a result. Messages
 * are dropped while no delegate is set, and read or decode errors are printed and discarded.
 */
package com.velrezo.evrivik.view;

import co.evrivik.tracker.FaceTrackKt;
import co.evrivik.tracker.FaceTrackerResult;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.util.ArrayList;

import nz.co.electricbolt.propertylistserialization.PropertyListReadStreamException;
import nz.co.electricbolt.propertylistserialization.PropertyListSerialization;

import org.webrtc.DataChannel;

public class EvrivikNetworkTracker implements DataChannel.Observer {
    public EvrivikTrackerDelegate delegate = null;

    @Override
    public void  onBufferedAmountChange(long previousAmount) {
        //no op
    }

    @Override
    public void onStateChange() {
        //no op
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        if (this.delegate == null) return;

        byte[] data;
        // array() returns the whole backing array and ignores the buffer's position and array
        // offset.
        if (buffer.data.hasArray()) {
            data = buffer.data.array();
        } else {
            ((Buffer) buffer.data).rewind();
            data = new byte[buffer.data.remaining()];
            buffer.data.get(data);
        }

        try {
            // The cast is unchecked, so a root that is not an array raises ClassCastException,
            // which the catch below does not handle.
            ArrayList<Long> bytesToDeserialize = (ArrayList<Long>)
                    PropertyListSerialization.propertyListWithData(data, PropertyListSerialization.Format.Binary);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            for (Long b: bytesToDeserialize) {
                // writeByte keeps only the low 8 bits, so the value 300 becomes 44.
                dos.writeByte(b.byteValue());
            }

            // Only the first component of what deserializeResult returns is passed on.
            FaceTrackerResult faceTrackerResult = FaceTrackKt.deserializeResult(out.toByteArray()).getFirst();
            this.delegate.onNewFaceTrackerResult(faceTrackerResult);
        } catch (PropertyListReadStreamException  | IOException e) {
            e.printStackTrace();
        }
    }
}
