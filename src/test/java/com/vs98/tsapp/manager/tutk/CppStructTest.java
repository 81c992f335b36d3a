/*
 * Checks how CppStruct lays out the little-endian protocol structs: the packed byte count of each
 * struct, the byte offset of chosen fields, and that toBuffer and fromBuffer undo each other. The
 * helper packed wraps toBuffer output in a little-endian ByteBuffer so assertions can read a field
 * at a fixed byte index. The last test reads several structs in turn through one StructUnpacker
 * with readObj, which must keep its stream position between calls and return null once the bytes
 * run out.
 */
package com.vs98.tsapp.manager.tutk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.vs98.Structs.JavaStruct;
import com.vs98.Structs.StructPacker;
import com.vs98.Structs.StructUnpacker;
import com.vs98.tsapp.manager.tutk.CppStruct.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class CppStructTest {

    /**
     * Packs anew on every call, so a field set after an earlier call shows up in the next read;
     * absolute get(index) reads ignore the buffer position.
     */
    private static ByteBuffer packed(Object o) {
        return ByteBuffer.wrap(CppStruct.toBuffer(o)).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void packedSizes() {
        // Each row pairs a default-constructed struct with the byte count toBuffer must give for
        // it.
        Object[][] table = {
                {new FrameInfo(), 16}, {new STimeDay(), 8}, {new SAvEvent(), 20},
                {new SMsgAVIoctrlPlayRecord(), 24}, {new VSMsgLoginReq(), 128},
                {new SMsgAVIoctrlGetAiResp(), 200}, {new StransferFileInfo(), 152},
                {new SMsgAVIoctrlSetWifiReq(), 76}, {new SMsgAVIoctrlSetWifiReq2(), 108},
                {new SMsgAVIoctrlGetWifiResp(), 68}, {new SMsgGeneralResp(), 5},
                {new SMsgAVIoctrlHeartbeatReq(), 20}, {new SMsgAVIoctrlUpdateProgressReq(), 24},
                {new SWifiAp(), 36},
                // inherited fields plus a hiding 64-byte password
                {new SMsgAVIoctrlGetWifiResp2(), 132},
                {new SMsgAVIoctrlUpdateProgressResp(), 24},
                // null nested structs are written at their packed size
                {new SMsgAVIoctrlGetSupportStreamResp(), 12}, {new SfileNameEvent(), 52},
        };
        for (Object[] row : table) {
            assertEquals(row[0].getClass().getSimpleName(), row[1], CppStruct.toBuffer(row[0]).length);
        }
    }

    @Test
    public void fieldOffsets() {
        SMsgAVIoctrlPlayRecord play = new SMsgAVIoctrlPlayRecord();
        play.speed = CppStruct.REPLAY_SPEED_SLOW_FOUR;
        // Offset 21 is odd, so the short speed field is packed with no alignment padding before
        // it.
        assertEquals(-2, packed(play).getShort(21));

        VSMsgUploadFileReq up = new VSMsgUploadFileReq();
        // A value wider than 32 bits, so a field written as an int would fail the check at 136.
        up.pos_offset = 0x0102030405L;
        up.fileSize = 77;
        assertEquals(0x0102030405L, packed(up).getLong(136));
        assertEquals(77, packed(up).getLong(144));

        VSMsgFileTransmit tx = new VSMsgFileTransmit();
        tx.file_id = 9;
        assertEquals(9, packed(tx).getLong(8));

        // Builds a 24-byte response by hand: fileSize at 8, file_id at 16, and bytes 0 to 7 left
        // zero.
        ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putLong(8, 1000).putLong(16, 42);
        VSMsgDownloadFileResp down = CppStruct.fromBuffer(b.array(), VSMsgDownloadFileResp.class);
        assertEquals(1000, down.fileSize);
        assertEquals(42, down.file_id);

        SMsgAVIoctrlSetDeviceTimeReq time = new SMsgAVIoctrlSetDeviceTimeReq();
        time.hour = 13;
        time.minute = 45;
        assertEquals(13, packed(time).get(4));
        assertEquals(45, packed(time).get(5));

        // superclass fields first, then the subclass's own (hiding) password
        SMsgAVIoctrlGetWifiResp2 wifi = new SMsgAVIoctrlGetWifiResp2();
        wifi.status = 3;
        wifi.password[0] = 'p';
        // The parent struct packs to 68 bytes, so status is its last byte at 67 and the 64-byte
        // password fills 68 to 131, which gives the 132 checked in packedSizes.
        assertEquals(3, packed(wifi).get(67));
        assertEquals('p', packed(wifi).get(68));

        SMsgAVIoctrlCurrentFlowInfo flow = new SMsgAVIoctrlCurrentFlowInfo();
        flow.timestamp_ms = 7;
        assertEquals(7, packed(flow).getInt(20));

        // the file name stays 128 bytes, so OffSet follows at 128 whatever the name
        SMsgAVIoctrlFileInfo file = new SMsgAVIoctrlFileInfo();
        file.setFileName("clip-0001.mp4");
        file.OffSet = 4096;
        assertEquals(136, CppStruct.toBuffer(file).length);
        assertEquals(4096, packed(file).getLong(128));

        byte[] cap = new byte[CppStruct.toBuffer(new SMsgAVIoctrlGetCapacityResp()).length];
        cap[63] = 120;
        cap[64] = 0x10;
        cap[65] = 0x01;
        SMsgAVIoctrlGetCapacityResp capResp = CppStruct.fromBuffer(cap, SMsgAVIoctrlGetCapacityResp.class);
        assertEquals(120, capResp.jsonOffset);
        // jsonLen is a 4-byte array; bytes 0x10, 0x01, 0, 0 read little-endian give 0x0110 = 272.
        assertEquals(272, CppStruct.bytesToIntLittleEndian(capResp.jsonLen));
    }

    @Test
    public void roundTripAndShortInput() throws Exception {
        SMsgAVIoctrlPlayRecord req = new SMsgAVIoctrlPlayRecord();
        req.command = 0x10;
        req.stTimeDay.year = 2024;
        req.stTimeDay.second = 59;
        req.speed = CppStruct.REPLAY_SPEED_SLOW_EIGHT;
        SMsgAVIoctrlPlayRecord back = CppStruct.fromBuffer(CppStruct.toBuffer(req), SMsgAVIoctrlPlayRecord.class);
        assertEquals(0x10, back.command);
        assertEquals(2024, back.stTimeDay.year);
        assertEquals(59, back.stTimeDay.second);
        // speed keeps its sign through the round trip, so SLOW_EIGHT is read back as -3.
        assertEquals(-3, back.speed);
        // Repacking the decoded copy must give identical bytes, nested STimeDay included.
        assertArrayEquals(CppStruct.toBuffer(req), CppStruct.toBuffer(back));

        // Fifteen bytes are one short of FrameInfo's 16, and that gives null rather than a partly
        // filled struct.
        assertNull(CppStruct.fromBuffer(new byte[15], FrameInfo.class));
        // A full-length buffer still gives an object for the nested time struct.
        assertNotNull(CppStruct.fromBuffer(new byte[52], SfileNameEvent.class).stEndTime);

        // one unpacker reads a header then its items, as NetDevManager does
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StructPacker packer = JavaStruct.getPacker(bos, ByteOrder.LITTLE_ENDIAN);
        SMsgAVIoctrlListEventResp head = new SMsgAVIoctrlListEventResp();
        head.count = 2;
        packer.writeObject(head);
        SAvEvent ev = new SAvEvent();
        ev.event = 1;
        packer.writeObject(ev);
        ev.event = 2;
        packer.writeObject(ev);
        StructUnpacker up = JavaStruct.getUnpacker(new ByteArrayInputStream(bos.toByteArray()), ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, CppStruct.readObj(up, SMsgAVIoctrlListEventResp.class).count);
        assertEquals(1, CppStruct.readObj(up, SAvEvent.class).event);
        assertEquals(2, CppStruct.readObj(up, SAvEvent.class).event);
        // The header and two events use up the stream, so a further read gives null instead of
        // throwing.
        assertNull(CppStruct.readObj(up, SAvEvent.class));
    }
}
