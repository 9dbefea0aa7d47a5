/*
 * Tests drive MessagePersistence end to end under Robolectric. Each test builds messages from wire
 * payloads with received(), hands them to MessageTransmitter, then calls drain() so the main
 * looper and MessageReceiver's executor have run before conversations and message pages are read
 * back. MessagePersistence.get, MessageTransmitter.get and ConversationDAO2.get are all looked up
 * by the uid each test picks, so no test sees another's rows. The assertions cover duplicate mids,
 * unread counting against the open conversation, listener interception, paging by stime,
 * send-state updates, read lists, batch commits, and DbMigration's move from the single message
 * table.
 */
package com.evtanix.imsdk.msg.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.evtanix.financial.nativeModule.ConversationDAO2;
import com.evtanix.imsdk.msg.listener.OnNewMessageListListener;
import com.evtanix.imsdk.msg.model.Conversation;
import com.evtanix.imsdk.msg.model.Message;
import com.evtanix.imsdk.msg.model.Status;
import com.evtanix.imsdk.msg.persistence.helper.MessageHelper;
import com.evtanix.imsdk.msg.receiver.MessageReceiver;
import com.evtanix.imsdk.msg.transmitter.MessageTransmitter;
import com.evtanix.imsdk.protocol.TextPayload;
import com.evtanix.imsdk.protocol.payload.PayloadBuilder;
import com.evtanix.imsdk.topic.CreateTopic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Messages reach MessagePersistence as the MQ service hands them over: MessageTransmitter's broadcast,
 * MessageReceiver from the manifest. Each test uses its own uid, as the SDK keeps one database per uid.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagePersistenceTest {

    /**
     * Robolectric's application, passed as the Context to every persistence and transmitter call.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A text message as the MQ service builds it from an MQTT payload (HXIMConnection). */
    private static Message received(String from, String to, String mid, long stime, String text) throws Exception {
        // The topic names the private type and both parties, so swapping from and to (as
        // received("two", "bob", ...) does later) builds an outgoing message with the same helper.
        String topic = CreateTopic.getMsgTopic("", "private", to, from);
        // sname is the sender upper-cased, which is why a message from "bob" gives the
        // conversation rname "BOB"; stime becomes the conversation's lasttime and the value
        // getMessageList pages on.
        byte[] payload = new PayloadBuilder(new TextPayload(text, false)).setTopic(topic).setMid(mid)
                .setSname(from.toUpperCase()).setStime(stime).toPayload();
        // Parsing the built bytes fills the Message the same way a payload from the wire does,
        // rather than through setters.
        Message msg = PayloadBuilder.toMessage(payload);
        // Status 1 is the value the old-table rows in the migration test also carry; the
        // send-failure test overwrites it with -1.
        msg.setStatus(1);
        return msg;
    }

    /**
     * Results can be asserted right after transmit only because drain() runs before it returns.
     */
    private void transmit(String uid, Message msg) throws Exception {
        MessageTransmitter.get(uid).transmitMessage(app, "", msg, true);
        drain();
    }

    private void drain() throws Exception {
        // Idling the main looper delivers the broadcast queued by transmitMessage, which is how
        // MessageReceiver gets the message and queues its work.
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting on an empty task gives the receiver's earlier work time to finish, assuming the
        // executor runs tasks in order; the 10 s limit turns a stuck executor into a
        // TimeoutException rather than a hang.
        MessageReceiver.getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /**
     * Keeps the order the page came in, so assertions on the result check newest-first order as
     * well as contents.
     */
    private static List<String> contents(List<Message> list) {
        List<String> result = new ArrayList<>();
        for (Message m : list) {
            result.add(m.getBody().getContent());
        }
        return result;
    }

    /**
     * Summing over every conversation lets a test see an unread message wherever it was filed.
     */
    private int unreadTotal(MessagePersistence persistence) {
        int count = 0;
        for (Conversation c : persistence.getConversationList(app)) {
            count += c.getUnread();
        }
        return count;
    }

    @Test
    public void receivedMessageIsListedCountedReadClearedAndDeleted() throws Exception {
        MessagePersistence persistence = MessagePersistence.get("me");
        List<Message> heard = new ArrayList<>();
        // heard records only messages handed on; onMessageIntercept returns true just for the body
        // "secret", which the test later shows is still stored and counted unread but never
        // reaches onNewMessage.
        persistence.addMessageListener(new OnNewMessageListListener() {
            @Override
            public void onMessageHistoryList(List<Message> messageList) {
            }

            @Override
            public void onNewMessage(Message message) {
                heard.add(message);
            }

            @Override
            public boolean onMessageIntercept(Message message) {
                return "secret".equals(message.getBody().getContent());
            }
        });

        // Both deliveries carry mid m1, so the second adds neither a row nor an unread count.
        transmit("me", received("bob", "me", "m1", 1000, "hello"));
        transmit("me", received("bob", "me", "m1", 1000, "hello"));   // delivered twice, stored once
        List<Conversation> conversations = persistence.getConversationList(app);
        assertEquals(1, conversations.size());
        Conversation c = conversations.get(0);
        assertEquals("bob", c.getRid());
        assertEquals("private", c.getRtype());
        assertEquals("BOB", c.getRname());
        assertEquals(1, c.getUnread());
        assertEquals(1000, c.getLasttime());
        assertEquals("hello", c.getLastMessage(app).getBody().getContent());
        // A start bound of 0 means no bound, so this is the newest page of up to 20.
        List<Message> list = persistence.getMessageList(app, "bob", 0, 20);
        assertEquals(1, list.size());
        assertTrue(list.get(0).isReceived());
        assertTrue(list.get(0).isUnread());
        assertEquals(1, heard.size());

        // opening the conversation as HXIMModule.openConversion does reads it; new messages there stay read
        Conversation open = ConversationDAO2.get("me").getConversationByRid(app, "bob");
        open.setUnread(0);
        persistence.updateConversation(app, open);
        // With bob set as the current conversation, messages arriving in it are stored without
        // adding to unread.
        persistence.setCurrentConversation(open);
        assertEquals(0, unreadTotal(persistence));
        transmit("me", received("bob", "me", "m2", 2000, "while open"));
        assertEquals(0, unreadTotal(persistence));
        // Clearing the current conversation makes the next message, m3, count again: total 1.
        persistence.setCurrentConversation(null);
        transmit("me", received("bob", "me", "m3", 3000, "secret"));
        assertEquals(1, unreadTotal(persistence));
        assertEquals(2, heard.size());   // the intercepted one is stored but not handed on

        // The bound is exclusive on stime: 3000 leaves out m3 (3000) and returns m2 (2000) then m1
        // (1000).
        assertEquals(java.util.Arrays.asList("while open", "hello"), contents(persistence.getMessageList(app, "bob", 3000, 20)));
        // No bound and a count of 1 gives only the newest message, m3.
        assertEquals(java.util.Arrays.asList("secret"), contents(persistence.getMessageList(app, "bob", 0, 1)));

        // Clearing removes the messages but keeps the conversation until deleteConversation.
        persistence.clearMessage(app, "bob");
        assertTrue(persistence.getMessageList(app, "bob", 0, 20).isEmpty());
        persistence.deleteConversation(app, "bob");
        assertTrue(persistence.getConversationList(app).isEmpty());
    }

    @Test
    public void conversationsStayApartAndSendStatesAreKept() throws Exception {
        MessagePersistence persistence = MessagePersistence.get("two");
        List<Integer> states = new ArrayList<>();
        // Collects the code of every Status the transmitter broadcasts.
        persistence.addStatusListener(status -> states.add(status.getCode()));

        transmit("two", received("bob", "two", "b1", 1000, "from bob"));
        transmit("two", received("carol", "two", "c1", 1100, "from carol"));
        // an outgoing message stored before upload (HXIMClient), then its send state from the MQ service
        Message sent = received("two", "bob", "b2", 1200, "to bob");
        // The outgoing message b2 is stored directly, without a broadcast, as a client stores a
        // message before it is uploaded.
        persistence.onMessageTransmit(app, sent, true, true);
        // A second object with the same mid b2 and status -1: the update changes the stored row
        // instead of adding one, as bob's list ends up with only two messages.
        Message failed = received("two", "bob", "b2", 1200, "to bob");
        failed.setStatus(-1);
        MessageTransmitter.get("two").transmitUpdateMessage(app, failed, true);
        // one sent without being stored first (remind before upload off)
        MessageTransmitter.get("two").transmitUpdateMessage(app, received("two", "carol", "c2", 1300, "to carol"), true);
        // A plain status broadcast; the listener must end up with exactly this one code.
        MessageTransmitter.get("two").transmitStatus(app, new Status(10002, null));
        // One drain covers the broadcasts queued by the three transmitter calls above.
        drain();

        // A count of 0 is answered with the whole list, newest first: b2 at 1200, then b1 at 1000.
        List<Message> bob = persistence.getMessageList(app, "bob", 0, 0);
        assertEquals(java.util.Arrays.asList("to bob", "from bob"), contents(bob));
        assertEquals(-1, bob.get(0).getStatus());
        assertFalse(bob.get(0).isReceived());
        assertEquals(java.util.Arrays.asList("to carol", "from carol"), contents(persistence.getMessageList(app, "carol", 0, 0)));
        List<Conversation> conversations = persistence.getConversationList(app);
        assertEquals(2, conversations.size());
        for (Conversation c : conversations) {
            assertEquals(1, c.getUnread());   // own messages are not unread
            // The cid is the type joined to the rid, the same key the migration test passes to
            // getMessageDao and getLastMessage.
            assertEquals("private_" + c.getRid(), c.getCid());
        }
        assertEquals(java.util.Arrays.asList(10002), states);
    }

    @Test
    public void readListAndBodyWithoutExtAreStored() throws Exception {
        MessagePersistence persistence = MessagePersistence.get("rl");
        // Built by hand rather than with received() so it can carry a read list, which is stored
        // as the same comma-separated text.
        byte[] payload = new PayloadBuilder(new TextPayload("seen", false)).setTopic(CreateTopic.getMsgTopic("", "private", "rl", "bob"))
                .setMid("r1").setStime(1000).setReadList("bob,carol").toPayload();
        transmit("rl", PayloadBuilder.toMessage(payload));
        assertEquals("bob,carol", persistence.getMessageList(app, "bob", 0, 0).get(0).getReadlist());

        // an offline page (OfflineMsgModule) in which one body has no ext is stored whole
        Message noExt = received("carol", "rl", "c1", 2000, "no ext");
        noExt.getBody().setExt(null);
        // The map goes from rid to that conversation's messages, committed in one call.
        persistence.batchCommitMessage(app, java.util.Collections.singletonMap("carol",
                java.util.Arrays.asList(noExt, received("carol", "rl", "c2", 2100, "with ext"))), null);
        // Both are stored, newest first: c2 (2100) before c1 (2000).
        assertEquals(java.util.Arrays.asList("with ext", "no ext"), contents(persistence.getMessageList(app, "carol", 0, 0)));
    }

    @Test
    public void oldMessageTableMigratesOnce() throws Exception {
        // a database from before the per-conversation tables: one "message" table for all
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                app.getDatabasePath("hxim__old_message.db"), null);
        // The single-table layout in the database file for uid "old", with every message tagged by
        // its conversation in cindex.
        db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT NOT NULL, mid TEXT NOT NULL,"
                + " mtype TEXT NOT NULL, sid TEXT NOT NULL, sname TEXT NOT NULL, stime TEXT NOT NULL, rid TEXT NOT NULL,"
                + " rtype TEXT NOT NULL, rtime TEXT NOT NULL, content TEXT NOT NULL, ext TEXT NOT NULL,"
                + " cindex TEXT NOT NULL, unread INTEGER NOT NULL, received INTEGER NOT NULL, status INTEGER NOT NULL,"
                + " flag INTEGER, extra TEXT, timestamp INTEGER)");
        // Each row is mid, sender and cindex: two bob rows and one carol row give two
        // conversations to migrate.
        String[][] rows = {{"o1", "bob", "private_bob"}, {"o2", "bob", "private_bob"}, {"o3", "carol", "private_carol"}};
        for (String[] row : rows) {
            ContentValues v = new ContentValues();
            // Columns the rows don't use get empty strings so the inserts pass the NOT NULL
            // constraints.
            for (String column : new String[]{"uid", "mtype", "sname", "rtype", "ext"}) {
                v.put(column, "");
            }
            v.put("mid", row[0]);
            v.put("sid", row[1]);
            // rid is the database's own uid, "old".
            v.put("rid", "old");
            v.put("cindex", row[2]);
            v.put("content", "text " + row[0]);
            v.put("stime", 1000);
            v.put("rtime", 1000);
            v.put("unread", 1);
            v.put("received", 1);
            v.put("status", 1);
            db.insertOrThrow("message", null, v);
        }
        // The database is left at user version 5 and closed, so DbMigration opens it fresh.
        db.setVersion(5);
        db.close();

        assertTrue(DbMigration.isNeedMigrationMsg(app, "old"));
        // Filled by onFinished with the total, finished and failed conversation counts.
        int[] finished = new int[3];
        DbMigration.migrationDbToNewMessageTable(app, "old", new DbMigration.MigrationCallback() {
            @Override
            public void onProgress(int totalCid, int finishCid, int failedCid) {
            }

            @Override
            public void onFinished(int totalCid, int finishCid, int failedCid) {
                finished[0] = totalCid;
                finished[1] = finishCid;
                finished[2] = failedCid;
            }
        });
        // Read right after the call returns: two cids, both moved, none failed.
        assertEquals("[2, 2, 0]", java.util.Arrays.toString(finished));
        MessagePersistence persistence = MessagePersistence.get("old");
        // Read by cid through the DAO, both bob rows are in private_bob's table.
        assertEquals(2, persistence.getMessageDao().getMessageList(app, "private_bob", 0, 0).size());
        assertEquals("text o3", persistence.getLastMessage(app, "private_carol").getBody().getContent());
        // After the move the check returns false, so the migration is not run again.
        assertFalse(DbMigration.isNeedMigrationMsg(app, "old"));
        // A cid that never existed gives null rather than an exception.
        assertNull(persistence.getLastMessage(app, "private_dave"));
        MessageHelper.getMessageHelper(app, "old").close();
    }
}
