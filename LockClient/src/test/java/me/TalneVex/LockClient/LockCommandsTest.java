/*
 * Tests the plug-in's /lc console command from start to finish. Each test goes through
 * identified(), which places a vanilla client jar, gives Alice the matching hash permission and
 * joins her with a game built from that jar. It then waits for the stage-F message before the test
 * continues. Each test then sends console, player and chat lines through the Harness and expects
 * the text the server and the hooked plug-ins print in reply. Bans are checked by rejoining, and
 * exemptions are checked by the hook messages.
 */
package me.TalneVex.LockClient;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /lc and what it acts on, through the stand-in server's console and players.
 */
class LockCommandsTest {

    @TempDir
    Path work;

    /**
     * Any settings given here are passed on to the Harness. The jar content "A" must match the
     * argument given to h.game, or Alice would not be identified as vanilla.
     */
    private Harness identified(String... settings) throws Exception {
        Harness h = new Harness(work, settings);
        Harness.jar(new File(h.data, "jars/vanilla.jar"), "A");
        h.start();
        h.run("perm Alice FLockClient.hash.vanilla", "join Alice " + h.game("alice", "A"));
        // The test waits for this stage message, so every test starts with Alice fully identified.
        h.expect("client Alice got FC|Stage|F");
        return h;
    }

    /**
     * Returns the MAC printed by lc info. It waits for the Client line first, so the info block is
     * already in the output before the scan begins.
     */
    private static String mac(Harness h) {
        h.run("lc info Alice");
        h.expect("Client: vanilla");
        for (String line : h.output()) {
            if (line.contains("MAC: ")) {
                // Adding 5 skips the five characters of "MAC: ". For example, "MAC: x" gives "x".
                return line.substring(line.indexOf("MAC: ") + 5);
            }
        }
        throw new AssertionError("no MAC in " + h.output());
    }

    @Test
    void listsInformsAndRefusesWithoutPermission() throws Exception {
        try (Harness h = identified()) {
            h.run("lc list");
            h.expect("Active clients: [1] [Alice (vanilla)]");
            mac(h);
            // "lc what" is not a subcommand, so the reply is the help list, checked here through
            // its reload entry.
            h.run("lc info Nobody", "lc what");
            h.expect("Nobody is not online or is not using the client!");
            h.expect("/lc reload - Reload the configuration");
            // Bob joins with only this permission granted here, so /lc list from him must be
            // refused in his chat.
            h.run("perm Bob FLockClient.ByEmpty", "join Bob", "command Bob /lc list");
            h.expect("to Bob: [FLockClient]: You don't have permission to do that!");
        }
    }

    @Test
    void timedBanKicksOnRejoinUntilUnbanned() throws Exception {
        try (Harness h = identified()) {
            String mac = mac(h);
            // Time amounts are a number and one unit letter. "1x2d" fails, and the error repeats
            // the text that was given.
            h.run("lc ban Alice 1x2d");
            h.expect("You must use a valid argument! Invalid time 1x2d");
            // A time amount makes the ban timed, and the words after it become the reason. isban
            // then prints the stored record.
            h.run("lc ban Alice 30m cheating", "lc isban Alice");
            h.expect(mac + " banned until ");
            h.expect("Player name: Alice");
            h.expect("Banned by: CONSOLE");
            h.expect("Reason: cheating");
            h.expect("MAC: " + mac);
            // Alice rejoins with the same game build but no new ban, yet she is kicked. This shows
            // the ban is tied to the MAC, not to the name.
            h.run("quit Alice", "join Alice " + h.game("alice", "A"));
            h.expect("kick Alice: This computer is banned  until ");
            h.expect(" reason: cheating");

            h.run("lc unban Alice");
            h.expect(mac + " unbanned!");
            // The output is cleared so that the stage-F expectation below cannot match the line
            // printed by Alice's first join.
            h.server.clearOutput();
            h.run("join Alice " + h.game("alice", "A"), "lc isban Alice");
            h.expect("Alice is not banned!");
            h.expect("client Alice got FC|Stage|F");
        }
    }

    @Test
    void banByMacOrWithReasonIsPermanent() throws Exception {
        try (Harness h = identified()) {
            String mac = mac(h);
            // The ban is given by MAC with no time amount, which the expected reply treats as
            // permanent.
            h.run("lc ban " + mac, "lc isban " + mac);
            h.expect(mac + " banned permanently");
            h.expect("Expiration: permanent");
            h.run("quit Alice", "join Alice " + h.game("alice", "A"));
            h.expect("kick Alice: This computer is banned");
            h.run("lc unban " + mac);
            // The output is cleared for the same reason as in the timed test: the later stage-F
            // line must come from this join.
            h.server.clearOutput();
            h.run("join Alice " + h.game("alice", "A"));
            h.expect("client Alice got FC|Stage|F");
            // "griefing" is not a time amount, so it is read as the reason.
            h.run("lc ban Alice griefing", "lc isban Alice");
            h.expect("Reason: griefing");
        }
    }

    @Test
    void reloadReadsEditedSettings() throws Exception {
        try (Harness h = identified()) {
            // Bob is not identified, so with the default settings his chat is cancelled.
            h.run("join Bob", "chat Bob hi");
            h.expect("chat Bob cancelled");
            File config = new File(h.data, "config.yml");
            String text = new String(Files.readAllBytes(config.toPath()), "UTF-8");
            // This edits the file on disk and depends on config.yml holding the exact text
            // "BlockChat: true".
            Files.write(config.toPath(), text.replace("BlockChat: true", "BlockChat: false").getBytes("UTF-8"));
            // The setting only takes effect after lc reload, so Bob's second chat goes through.
            h.run("lc reload", "chat Bob hi");
            h.expect("Files and configuraions reloaded!");
            h.expect("chat Bob allowed");
        }
    }

    @Test
    void identifiedPlayerIsExemptedAndUnexUndoesIt() throws Exception {
        // These settings turn on every exemption hook plus the permission-group move, which
        // identification then carries out.
        Harness h = new Harness(work, "Exempt.NoCheatPlus: true", "Exempt.AntiCheat: true", "Exempt.FAntiXRay: true",
                "Permissions.Enabled: true", "Permissions.Move: true");
        // The alias puts h in try-with-resources, so h is closed even if setup or start() throws.
        try (Harness started = h) {
            Harness.jar(new File(h.data, "jars/vanilla.jar"), "A");
            h.start();
            // Putting Alice in MemberSurvival first lets the test watch identification move her
            // out of that group.
            h.run("group Alice MemberSurvival", "perm Alice FLockClient.hash.vanilla", "join Alice " + h.game("alice", "A"));
            h.expect("NoCheatPlus: exempt Alice");
            h.expect("AntiCheat: exempt Alice from FLY");
            h.expect("FAntiXRay: exempt Alice");
            h.expect("Vault: Alice removed from group MemberSurvival");
            h.expect("Vault: Alice added to group MemberCreative");
            // Only the FLY check is exempted. A SPAM exemption line must not appear.
            assertFalse(h.printed("from SPAM"));
            h.expect("client Alice got FC|Stage|F");

            // The output is cleared so the unexempt lines checked next can only come from lc unex.
            h.server.clearOutput();
            h.run("lc unex");
            h.expect("All players unexempted!");
            h.expect("NoCheatPlus: unexempt Alice");
            h.expect("AntiCheat: unexempt Alice from FLY");
            h.expect("FAntiXRay: unexempt Alice");
            h.expect("Vault: Alice removed from group MemberCreative");
            h.expect("Vault: Alice added to group MemberSurvival");
        }
    }
}
