/*
 * Runs two managers, Alice and Bob, each in its own temporary data directory, with a bridge built
 * from a config map that enables fakeNetworkApi. A latch of 3 waits for Bob's two message
 * callbacks (the text, then the reaction update) and for Alice's read receipt, with a two-minute
 * limit. The exit code is 0 on completion and 1 on time-out.
 */
package io.pelvilin.equation.example;

import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.user.*;
import io.pelvilin.equation.*;
import io.pelvilin.equation.message.*;
import io.pelvilin.equation.model.*;
import io.pelvilin.equation.signal.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

// Alice sends Bob a text and a reaction on the in-JVM service stand-in; Bob answers with a read receipt.
public class Example {

    public static void main(String[] args) throws Exception {
        Path dir = Files.createTempDirectory("example");
        CountDownLatch done = new CountDownLatch(3);
        EquationManager alice = new EquationManager(dir.resolve("alice"));
        EquationManager bob = new EquationManager(dir.resolve("bob"));
        start(alice, new MessagingClient() {
            @Override
            public void gotReceiptMessage(UserKey user, RecipientKey from, int type, List<Long> sent, long at) {
                // Receipt types are numbered from 1, so type - 1 indexes ReceiptType.values().
                System.out.println("Alice: receipt " + ReceiptType.values()[type - 1] + " for " + sent);
                if (type == ReceiptType.READ.getV()) {
                    done.countDown();
                }
            }
        });
        start(bob, new MessagingClient() {
            @Override
            public void gotMessageRecord(MessageRecord record) {
                MessageDbRecord message = record.message();
                System.out.println("Bob: \"" + message.body() + "\" reactions " + message.reactions().values());
                try {
                    // Only the callback for the plain text sends a read receipt; the later
                    // callback for the reaction finds a non-empty map and only counts down.
                    if (message.reactions().isEmpty()) {
                        bob.getSignalBridge().sendReadReceipt(List.of(message.dateSent()), record.sender().aci());
                    }
                    done.countDown();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Resolves Bob's ACI to the recipient key that Alice's store holds for him.
        RecipientKey toBob = alice.getUserService().getUserByServiceId(bob.getAccount().getUser().aci()).recipient().key();
        // get() blocks until the send completes and returns the sent timestamp, which then
        // identifies Alice's stored copy for the reaction.
        long sentAt = alice.getSignalBridge().sendMessage(toBob, new Message().content("Hello Bob")).get();
        alice.getSignalBridge().sendReaction("👋", alice.getSqliteStorageBean().getMessageData()
                .findBySenderAndDateSent(alice.getAccount().getUser().key(), sentAt).orElseThrow(), false).get();
        boolean complete = done.await(2, TimeUnit.MINUTES);
        alice.getSignalBridge().shutdown();
        bob.getSignalBridge().shutdown();
        System.out.println(complete ? "Done" : "Timed out");
        System.exit(complete ? 0 : 1);
    }

    /**
     * The client is set before listening starts, so its callbacks are in place when traffic
     * arrives.
     */
    static void start(EquationManager manager, MessagingClient client) throws Exception {
        SignalBridge bridge = manager.createSignalBridge(Map.of("fakeNetworkApi", true));
        bridge.setMessagingClient(client);
        bridge.registerAccount(manager.getAciStore());
        bridge.startListening();
    }
}
