/*
 * Checks who may rename or shrink a village. Alex places a Town Hall, and Steve, who is not an
 * operator, is refused both commands with Alex named as founder. Alex then renames the village,
 * and once Steve is made an operator his rename goes through. A hall set with setblock has no
 * placer, so its refusal names an empty founder and gives the hall's position in place of an
 * owner.
 */
package dev.dordera.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dordera.LiveServer;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Only the founder or an operator may rename or shrink a village. */
class FounderCheckTest {
    @TempDir
    Path dir;

    @Test
    void theFounderOrAnOperatorManagesTheVillage() throws Exception {
        try (LiveServer s = LiveServer.start(dir.resolve("world"))) {
            ServerPlayer alex = s.join("Alex", false);
            ServerPlayer steve = s.join("Steve", false);
            s.place(alex, "dordera:town_hall", new BlockPos(0, 64, 5), Direction.NORTH);
            // Reading the output here drops the placement messages, so the text checked below
            // holds only the replies to Steve's two commands.
            s.output();
            s.run(steve, "dordera name Stevetown", "dordera shrink");
            String out = s.output();
            assertTrue(out.contains("Only the founder (Alex) or an operator can rename Alex's village."), out);
            assertTrue(out.contains("Only the founder (Alex) or an operator can shrink Alex's village."), out);
            s.run(alex, "dordera name Alexandria");
            assertTrue(s.output().contains("[chat] Alex's village is now called Alexandria."));
            // Operator status lets Steve pass the founder check; the reply uses the village's
            // current name, Alexandria, set just above.
            steve.setOp(true);
            s.run(steve, "dordera name Stevetown");
            assertTrue(s.output().contains("[chat] Alexandria is now called Stevetown."));
            // A hall set without a placer has no founder: only operators manage it.
            s.run(steve, "setblock 200 64 200 dordera:town_hall", "tp 200 64 200");
            // Alex stands one block south of the hall at 200 64 200, so his rename targets that
            // hall rather than the one at 0 64 5.
            s.run(alex, "tp 200 64 201", "dordera name Alexandria");
            out = s.output();
            assertTrue(out.contains("Only the founder () or an operator can rename the village at 200, 64, 200."), out);
        }
    }
}
