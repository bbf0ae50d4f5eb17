/*
 * Round-trips every request and answer type of the push protocol. Each message is filled, packed
 * with asBinary, and its bytes are handed to a second instance of the same class through its
 * (command, bytes) constructor, where unBinary must decode fields equal to the ones sent. The pack
 * and unpack helpers hold the checks common to every type: the frame length prefix, and a command
 * and sequence number that match the sender's. That leaves each case to compare only its own
 * fields. Cases with absent optional fields fix what a reader gets back: zeros, null or an empty
 * string.
 */
package cn.evledex.pns.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.evledex.pns.sdk.protocol.BinaryHeartbeat;
import cn.evledex.pns.sdk.protocol.BinaryProtocol;
import cn.evledex.pns.sdk.protocol.HeartbeatMessageResp;
import cn.evledex.pns.sdk.protocol.PNSAppAuthProtocol;
import cn.evledex.pns.sdk.protocol.PNSAppAuthRespProtocol;
import cn.evledex.pns.sdk.protocol.PNSConfirmReceiveProtocol;
import cn.evledex.pns.sdk.protocol.PNSMessageCtxProtocol;
import cn.evledex.pns.sdk.protocol.PNSOpenMessageProtocol;
import cn.evledex.pns.sdk.protocol.PNSOpenMessageRespProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidBindDevceIdProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidBindDevceIdRespProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidUnBindDevceIdProtocol;
import cn.evledex.pns.sdk.protocol.PNSUidUnBindDevceIdRespProtocol;
import cn.evledex.pns.sdk.util.ByteUtil;

import org.junit.Test;

/** Each message packed by one side and unpacked by the other, as ConnectManage frames them. */
public class ProtocolTest {
    private static final String APP_ID = "a1b2c3d4e5f6a7b8c9d0e1f2";
    private static final String DEVICE_ID = "0123456789abcdef01234567";

    /**
     * Packs the message and checks its framing. asBinary must report success, and the length read
     * from the first two bytes must count the whole array, those two bytes included. For example,
     * the heartbeat below packs to {0, 4, 0, 2}, and its first two bytes read as 4, its full
     * length. The sender's own data array is returned, not a new one.
     */
    private static byte[] pack(BinaryProtocol message) {
        assertTrue(message.asBinary());
        assertEquals(message.data.length, ByteUtil.byte2short(message.data, 0));
        return message.data;
    }

    /**
     * Decodes the bytes already given to the message's constructor and checks that the command and
     * sequence number match what the sender holds. It returns the same instance, typed as the
     * caller's class, so field checks can follow directly.
     */
    private static <T extends BinaryProtocol> T unpack(T message, BinaryProtocol sent) {
        assertTrue(message.unBinary());
        assertEquals(sent.getCmd(), message.getCmd());
        assertEquals(sent.getSqn(), message.getSqn());
        return message;
    }

    @Test
    public void requestsReachTheServerIntact() {
        PNSAppAuthProtocol auth = new PNSAppAuthProtocol();
        auth.setAppId(APP_ID);
        auth.setAppKey("f08a10eb7a25665561bf7de5");
        auth.setDeviceId(DEVICE_ID);
        auth.setPkgName("cn.evledex.pns");
        auth.setIMEI("460001234567890");
        PNSAppAuthProtocol auth2 = unpack(new PNSAppAuthProtocol((short) 4, pack(auth)), auth);
        assertEquals(4, auth2.getCmd());
        assertEquals(APP_ID, auth2.getAppId());
        assertEquals("f08a10eb7a25665561bf7de5", auth2.getAppKey());
        assertEquals(DEVICE_ID, auth2.getDeviceId());
        assertEquals("cn.evledex.pns", auth2.getPkgName());
        assertEquals("460001234567890", auth2.getIMEI());
        // The test never sets a version, yet the reader gets 1 back.
        assertEquals(1, auth2.getVer());

        // No device id yet and no IMEI
        auth.setDeviceId(null);
        auth.setIMEI(null);
        // The same sender object is packed a second time after its fields change, and its new
        // bytes must decode to the new values.
        auth2 = unpack(new PNSAppAuthProtocol((short) 4, pack(auth)), auth);
        // A null device id is read back as a string of 24 zeros, the same length as a real id,
        // while a null IMEI comes back as null. A reader therefore has to test these two absent
        // fields differently.
        assertEquals("000000000000000000000000", auth2.getDeviceId());
        assertNull(auth2.getIMEI());

        PNSUidBindDevceIdProtocol bind = new PNSUidBindDevceIdProtocol();
        bind.setAppId(APP_ID);
        bind.setUid("alice bob");
        // The space inside "alice bob" must survive: this message carries the uid as one string
        // and returns it unchanged.
        PNSUidBindDevceIdProtocol bind2 = unpack(new PNSUidBindDevceIdProtocol(6, pack(bind)), bind);
        assertEquals(6, bind2.getCmd());
        assertEquals(APP_ID, bind2.getAppId());
        assertEquals("alice bob", bind2.getUid());

        PNSUidUnBindDevceIdProtocol unbind = new PNSUidUnBindDevceIdProtocol();
        unbind.setAppId(APP_ID);
        unbind.setUid("alice");
        PNSUidUnBindDevceIdProtocol unbind2 = unpack(new PNSUidUnBindDevceIdProtocol(7, pack(unbind)), unbind);
        assertEquals(7, unbind2.getCmd());
        assertEquals("alice", unbind2.getUid());

        PNSConfirmReceiveProtocol receipt = new PNSConfirmReceiveProtocol();
        receipt.appId = APP_ID;
        receipt.msgId = "m-42";
        // The receipt and open messages are filled through public fields, not setters.
        PNSConfirmReceiveProtocol receipt2 = unpack(new PNSConfirmReceiveProtocol((short) 0x7003, pack(receipt)), receipt);
        assertEquals(0x7003, receipt2.getCmd());
        assertEquals(APP_ID, receipt2.appId);
        assertEquals("m-42", receipt2.msgId);

        PNSOpenMessageProtocol open = new PNSOpenMessageProtocol();
        open.appId = APP_ID;
        open.msgId = "m-43";
        PNSOpenMessageProtocol open2 = unpack(new PNSOpenMessageProtocol((short) 5, pack(open)), open);
        assertEquals(5, open2.getCmd());
        assertEquals(APP_ID, open2.appId);
        assertEquals("m-43", open2.msgId);

        // The heartbeat is the 4-byte header alone
        assertArrayEquals(new byte[] {0, 4, 0, 2}, pack(new BinaryHeartbeat()));
    }

    @Test
    public void answersReachTheClientIntact() {
        PNSAppAuthRespProtocol ok = new PNSAppAuthRespProtocol();
        ok.result = 1;
        ok.appId = APP_ID;
        ok.deviceId = DEVICE_ID;
        // A successful login answer: a result of 1 carries the device id back to the client.
        PNSAppAuthRespProtocol ok2 = unpack(new PNSAppAuthRespProtocol(0x7004, pack(ok)), ok);
        assertEquals(0x7004, ok2.getCmd());
        assertEquals(1, ok2.result);
        assertEquals(APP_ID, ok2.appId);
        assertEquals(DEVICE_ID, ok2.deviceId);

        // A refusal carries no device id
        PNSAppAuthRespProtocol refused = new PNSAppAuthRespProtocol();
        refused.appId = APP_ID;
        PNSAppAuthRespProtocol refused2 = unpack(new PNSAppAuthRespProtocol(0x7004, pack(refused)), refused);
        // The 25 bytes are measured on the sender's packed array for a refusal with no device id.
        // A change in that layout fails here. The reader sees the defaults: a result of 0 and a
        // null deviceId.
        assertEquals(25, refused.data.length);
        assertEquals(0, refused2.result);
        assertNull(refused2.deviceId);
        assertEquals(1, refused2.getVer());

        PNSMessageCtxProtocol push = new PNSMessageCtxProtocol();
        push.setAppId(APP_ID);
        push.setMsgId("m-44");
        push.setPushMode((byte) 2);
        // The Chinese topic and the JSON content containing Chinese text check that multi-byte
        // characters come back equal after packing.
        push.setTopic("新闻");
        push.setCtx("{\"text\":\"你好\"}");
        PNSMessageCtxProtocol push2 = unpack(new PNSMessageCtxProtocol(3, pack(push)), push);
        assertEquals(3, push2.getCmd());
        assertEquals(2, push2.getPushMode());
        assertEquals(APP_ID, push2.getAppId());
        assertEquals("m-44", push2.getMsgId());
        assertEquals("新闻", push2.getTopic());
        assertEquals("{\"text\":\"你好\"}", push2.getCtx());
        assertEquals(1, push2.getVer());

        // A message may go without topic and content
        push.setTopic(null);
        push.setCtx(null);
        push2 = unpack(new PNSMessageCtxProtocol(3, pack(push)), push);
        // Unlike the null IMEI in a login, a null topic or content is read back as an empty
        // string, not null.
        assertEquals("", push2.getTopic());
        assertEquals("", push2.getCtx());

        // Each of the bind, unbind and open answers sends appId and a result of 1, and expects the
        // result 1 back.
        PNSUidBindDevceIdRespProtocol bound = new PNSUidBindDevceIdRespProtocol();
        bound.setAppId(APP_ID);
        bound.setResult((byte) 1);
        PNSUidBindDevceIdRespProtocol bound2 = unpack(new PNSUidBindDevceIdRespProtocol(0x7006, pack(bound)), bound);
        assertEquals(0x7006, bound2.getCmd());
        assertEquals(APP_ID, bound2.getAppId());
        assertEquals(1, bound2.getResult());

        PNSUidUnBindDevceIdRespProtocol unbound = new PNSUidUnBindDevceIdRespProtocol();
        unbound.setAppId(APP_ID);
        unbound.setResult((byte) 1);
        PNSUidUnBindDevceIdRespProtocol unbound2 = unpack(new PNSUidUnBindDevceIdRespProtocol(0x7007, pack(unbound)), unbound);
        assertEquals(0x7007, unbound2.getCmd());
        assertEquals(1, unbound2.getResult());

        PNSOpenMessageRespProtocol opened = new PNSOpenMessageRespProtocol();
        opened.setAppId(APP_ID);
        opened.setResult((byte) 1);
        PNSOpenMessageRespProtocol opened2 = unpack(new PNSOpenMessageRespProtocol(0x7005, pack(opened)), opened);
        assertEquals(0x7005, opened2.getCmd());
        assertEquals(APP_ID, opened2.getAppId());
        assertEquals(1, opened2.getResult());

        // Built straight from bytes, with no sender: the length prefix 4, then the command bytes
        // 0x70 and 2, which getCmd reads as 0x7002. This shows the command sits big-endian in
        // bytes 2 and 3.
        HeartbeatMessageResp beat = new HeartbeatMessageResp(new byte[] {0, 4, 0x70, 2});
        assertTrue(beat.unBinary());
        assertEquals(0x7002, beat.getCmd());
    }
}
