/*
 * Drives ExampleMod through ExampleHost with text lines: "bedrock" lines carry a Bedrock packet
 * name and its hex bytes, "java" lines a Java packet, and "tick n" advances time, while play keeps
 * only what the mod prints. Most tests first call join, which starts the game and registers the
 * mod's channels. They then send camera, chunk, sound, actor, movement or resource pack packets
 * and compare the printed lines, some within a tolerance through assertNear. A few work around the
 * text form: they take what the host sent from host.sent and hand it to the mod, or to a payload
 * type, themselves.
 */
package net.draberia.viabedrock.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.draberia.viabedrock.BlockTestPackets;
import net.draberia.viabedrock.ResourcePackTestPacks;
import net.draberia.viabedrock.SpecialTestPackets;
import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.CameraAimAssistMessage;
import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraSplineState;
import net.draberia.viabedrock.api.model.CameraTrackingState;
import net.draberia.viabedrock.api.model.FlightMovementContext;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeAnimationMessage;
import net.draberia.viabedrock.api.model.NativeBlockIdentifiers;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingProgress;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.model.CameraAimAssistData;
import net.draberia.viabedrock.protocol.model.CameraInstruction;
import net.draberia.viabedrock.protocol.model.CameraPreset;
import net.draberia.viabedrock.protocol.model.CameraSplineDefinition;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;
import org.junit.jupiter.api.Test;

/**
 * The companion mod's part of the example: payloads as the plug-in writes them, handed to the api
 * classes, which each tick advances.
 */
class ExampleModTest {

    /**
     * FREE and ORBIT are the numbers a SetCamera carries to choose a preset; in the list
     * freeCamera sends, 0 and 2 are the positions of minecraft:free and test:orbit.
     */
    private static final int FREE = 0, ORBIT = 2;

    /**
     * PLAYER_LIST adding the local player and another player, with 1x1 skins "a" and "b".
     */
    private static final String PLAYER_LIST = "0002aaaa000000000000010000000000000009055374657665000007000000016100027b7d01000000010000000401020304000000000000000000000000000005312e302e300000016104"
            + "7769646502233000000000000000000000000000000000ffffffffbbbb00000000000002000000000000001104416c6578000007000000016200027b7d0100000001000000040102030400"
            + "0000000000000000000000000005312e302e3000000162047769646502233000000000000000000000000000000000ffffffff0101";
    /**
     * ANIMATE_ENTITY for runtime id 21: animation.zombie.wave in controller.animation.zombie.wave.
     */
    private static final String WAVE = "15616e696d6174696f6e2e7a6f6d6269652e776176650764656661756c741c71756572792e616e795f616e696d6174696f6e5f66696e6973686564000000"
            + "0020636f6e74726f6c6c65722e616e696d6174696f6e2e7a6f6d6269652e77617665cdcc4c3e0115";
    /**
     * PLAY_SOUND random.orb at (2, 65, 3).
     */
    private static final String ORB = "0a72616e646f6d2e6f7262208804300000803f0000803f000001070000000000000000";

    /**
     * ITEM_REGISTRY: minecraft:beef (20) and example:crème_brûlée (21).
     */
    static final String ITEMS = "020e6d696e6563726166743a62656566140000000a000017" + HexFormat.of().formatHex("example:crème_brûlée".getBytes(StandardCharsets.UTF_8)) + "150000000a0000";
    /**
     * INVENTORY_CONTENT of an empty furnace (window 3).
     */
    static final String FURNACE_CONTENT = "0303000000000000";

    /**
     * JUnit makes a new instance for each test method by default, so each test starts with its own
     * host and mod and nothing carries over between tests.
     */
    private final ExampleHost host = new ExampleHost();
    /**
     * The same mod is handed to every host.play call, so all of a test's steps reach this one
     * instance.
     */
    private final ExampleMod mod = new ExampleMod();

    /**
     * Runs the line and returns what the mod printed.
     */
    private List<String> play(final String line) {
        // Lines without the "  mod " prefix are dropped, and the six characters of the prefix are
        // cut, so the tests compare only the mod's own words.
        final List<String> out = new ArrayList<>();
        this.host.play(line, this.mod, printed -> {
            if (printed.startsWith("  mod ")) out.add(printed.substring(6));
        });
        return out;
    }

    private List<String> bedrock(final String packet, final byte[] data) {
        // The packet name and its bytes in lowercase hex form one line in the same shape the tests
        // write by hand, such as "bedrock PLAY_STATUS 00000003".
        return this.play("bedrock " + packet + " " + HexFormat.of().formatHex(data));
    }

    private <T> void bedrock(final String packet, final Type<T> type, final T value) {
        // Encodes the value with the given type first; this overload discards the mod's output for
        // the packet, unlike the byte-array one.
        this.bedrock(packet, TestPackets.bytes(type, value));
    }

    private List<String> tick(final int n) {
        // All lines printed over the n ticks come back in one list, so getFirst is from the first
        // tick and getLast from the last.
        return this.play("tick " + n);
    }

    private static CameraPreset preset(final String name, final String parent, final Float radius) {
        // A preset given a radius also gets 30 and 0 in two earlier fields; one without a radius
        // leaves those two fields null. The other fields stay null and the one flag is false.
        return new CameraPreset(name, parent, null, null, null, radius == null ? null : 30F, radius == null ? null : 0F, null, null, null, null, null, null, null, null, radius,
                null, null, null, null, null, null, false, null);
    }

    private static CameraInstruction instruction(final CameraInstruction.SetCamera set, final CameraInstruction.Target target, final Boolean removeTarget, final CameraInstruction.Spline spline) {
        // Only the set, target, remove-target and spline parts are filled; the other five fields
        // are null, so each test passes just the part it exercises.
        return new CameraInstruction(set, null, null, target, removeTarget, null, spline, null, null);
    }

    private void join() {
        // START_GAME comes first; the registration that follows, sent as a Java CUSTOM_PAYLOAD,
        // names thirteen channels, one for each message type the tests read.
        this.bedrock("START_GAME", TestPackets.startGame());
        this.play("java CUSTOM_PAYLOAD " + HexFormat.of().formatHex(TestPackets.register(CameraPositionState.CHANNEL, CameraTrackingState.CHANNEL, CameraFollowState.CHANNEL,
                CameraSplineState.CHANNEL, CameraAimAssistMessage.CHANNEL, NativeBlockIdentifiers.CHANNEL, NativeActorMessage.CURRENT_CHANNEL, NativeAnimationMessage.CHANNEL,
                NativeSkinFragment.CHANNEL, SoundPlaybackMessage.CHANNEL, PlayerCorrection.CHANNEL, MovementEffect.CHANNEL, FlightMovementContext.CHANNEL)));
    }

    /**
     * Joined with the mod's channels registered, with the free camera, the follow orbit and an
     * orbit of radius 6; the free camera is set at (4, 3, 8) looking along -z, eased over a
     * second when asked.
     */
    private void freeCamera(final boolean eased) {
        this.join();
        // The three presets go out before the instruction that picks one of them by its position.
        this.bedrock("CAMERA_PRESETS", CameraPreset.LIST_TYPE, List.of(preset("minecraft:free", "", null), preset("minecraft:follow_orbit", "", null),
                preset("test:orbit", "minecraft:follow_orbit", 6F)));
        // Pitch 0 and yaw 180 show up as yaw -180.0 in the printed pose, the same direction
        // written the other way round. When eased, IN_OUT_SINE runs over 1 second.
        this.bedrock("CAMERA_INSTRUCTION", CameraInstruction.TYPE, instruction(new CameraInstruction.SetCamera(FREE,
                eased ? new CameraInstruction.Ease(CameraEase.IN_OUT_SINE.ordinal(), 1F) : null, new CameraInstruction.Vec3(4F, 3F, 8F), new CameraInstruction.Vec2(0F, 180F),
                null, null, null, null, false), null, null, null));
    }

    /**
     * LEVEL_CHUNK for column (0, 0) with one sub-chunk at y 0 to 15 holding a wall of stone at z 2.
     */
    private byte[] wall() {
        // The palette ids come from the host connection's own rewriter, so the chunk uses the same
        // runtime ids the host decodes with.
        final BlockStateRewriter rewriter = this.host.user().get(BlockStateRewriter.class);
        final byte[] section = TestPackets.bytes(buffer -> {
            buffer.writeByte(9).writeByte(1).writeByte(0); // version, one layer, section y 0
            buffer.writeByte(1 << 1 | 1); // one bit per block, runtime ids
            // 4096 blocks at one bit each fill 128 ints of 32 bits.
            final int[] words = new int[128];
            // Bits 4 to 7 of the index hold z, so a block is stone when that nibble is 2. For i =
            // 32, 32 >> 4 is 2, which sets bit 0 of word 1. That marks 16 of every 256 indices,
            // 256 blocks in all.
            for (int i = 0; i < 4096; i++) if ((i >> 4 & 0xF) == 2) words[i / 32] |= 1 << i % 32;
            // Words go out little-endian and in index order, so bit i of the section lands in word
            // i / 32.
            for (final int word : words) buffer.writeIntLE(word);
            // A palette of two entries: a clear bit picks air, a set bit stone.
            BedrockTypes.VAR_INT.writePrimitive(buffer, 2);
            BedrockTypes.VAR_INT.writePrimitive(buffer, rewriter.bedrockId(BlockState.fromString("minecraft:air")));
            BedrockTypes.VAR_INT.writePrimitive(buffer, rewriter.bedrockId(BlockState.fromString("minecraft:stone")));
            buffer.writeByte(0).writeByte(0); // biomes: one plains section, the rest repeat it
            // Together with the section just written, these 23 bytes make 24 biome entries.
            for (int i = 1; i < 24; i++) buffer.writeByte(0xFF);
            buffer.writeByte(0); // border blocks
        });
        return TestPackets.bytes(buffer -> {
            buffer.writeZero(3); // x, z, dimension
            buffer.writeByte(1).writeBoolean(false); // one sub-chunk, not cached
            // The section's length goes ahead of its bytes so the reader knows where the sub-chunk
            // ends.
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, section.length);
            buffer.writeBytes(section);
        });
    }

    private static void assertNear(final String expected, final String actual) {
        assertNear(expected, actual, 0.05F);
    }

    /**
     * The same words, with each number within the tolerance: the plug-in stamps a spline with the
     * wall-clock time since its instruction.
     */
    private static void assertNear(final String expected, final String actual, final float tolerance) {
        // Splitting on runs of spaces, parentheses and commas turns "at (0.02, 1.63, 0.05)" into
        // "at" and three number tokens; the closing parenthesis leaves no empty token because
        // split drops trailing empty strings.
        final String[] want = expected.split("[ (),]+"), got = actual.split("[ (),]+");
        // The token counts are compared first, so a missing or extra word fails before the
        // pairwise checks; the actual line is the failure message.
        assertEquals(want.length, got.length, actual);
        for (int i = 0; i < want.length; i++) {
            // A token such as "-180.0" matches the number pattern and is compared as a float
            // within the tolerance; words such as "FREE" or "yaw" must match exactly.
            if (want[i].matches("-?[0-9.]+")) assertEquals(Float.parseFloat(want[i]), Float.parseFloat(got[i]), tolerance, actual);
            else assertEquals(want[i], got[i], actual);
        }
    }

    @Test
    void easedPoseBlendsFromThePlayersEyes() {
        this.freeCamera(true);
        // The numbers follow the in-out sine curve (1 - cos(pi t)) / 2. At t = 0.05 it is about
        // 0.0062, so x is 4 × 0.0062 ≈ 0.02, z is 8 × 0.0062 ≈ 0.05 and yaw is -180 × 0.0062 ≈
        // -1.1, which fits a start at about (0, 1.62, 0).
        assertNear("camera FREE at (0.02, 1.63, 0.05) pitch 0.0 yaw -1.1 blending 0.05", this.tick(1).getFirst());
        // After 10 of 20 ticks the blend is 0.50 and the curve is at its midpoint, so each value
        // is halfway: y is (1.62 + 3) / 2 = 2.31 and yaw is -180 / 2 = -90.
        assertNear("camera FREE at (2.00, 2.31, 4.00) pitch 0.0 yaw -90.0 blending 0.50", this.tick(9).getLast());
        // At 20 ticks the one-second ease is over; the line drops its blending part and the pose
        // is exactly as instructed.
        assertEquals("camera FREE at (4.00, 3.00, 8.00) pitch 0.0 yaw -180.0", this.tick(10).getLast());
    }

    @Test
    void freeCameraTracksThePlayerUntilTold() {
        this.freeCamera(false);
        // Without an ease the pose is final on the first tick.
        assertEquals(List.of("camera FREE at (4.00, 3.00, 8.00) pitch 0.0 yaw -180.0"), this.tick(1));
        // The local player's unique id is -5; the camera turns to its center at (0, 0.9, 0).
        this.bedrock("CAMERA_INSTRUCTION", CameraInstruction.TYPE, instruction(null, new CameraInstruction.Target(new CameraInstruction.Vec3(0F, 0F, 0F), -5L), null, null));
        // From (4, 3, 8) to (0, 0.9, 0) the offset is (-4, -2.1, -8). The level distance is
        // sqrt(16 + 64) ≈ 8.94, so pitch is atan(2.1 / 8.94) ≈ 13.2 and yaw is atan2(4, -8) ≈
        // 153.4.
        assertEquals(List.of("camera FREE at (4.00, 3.00, 8.00) pitch 13.2 yaw 153.4"), this.tick(1));
        this.bedrock("CAMERA_INSTRUCTION", CameraInstruction.TYPE, instruction(null, null, true, null));
        // Removing the target leaves the last rotation in place rather than going back to the
        // instructed yaw of -180.
        assertEquals(List.of("camera FREE at (4.00, 3.00, 8.00) pitch 13.2 yaw 153.4"), this.tick(1));
    }

    @Test
    void splineMovesTheFreeCameraAndStopsPastItsEnd() {
        this.freeCamera(false);
        this.bedrock("CAMERA_SPLINE", CameraSplineDefinition.LIST_TYPE, List.of(new CameraSplineDefinition("test:tour", 1F, "CatmullRom",
                List.of(new CameraInstruction.Vec3(4, 3, 8), new CameraInstruction.Vec3(8, 3, 8), new CameraInstruction.Vec3(8, 3, 4), new CameraInstruction.Vec3(4, 5, 4)),
                List.of(new CameraInstruction.Progress(0F, 0F, null), new CameraInstruction.Progress(1F, 1F, null)),
                List.of(new CameraInstruction.Rotation(new CameraInstruction.Vec3(0, 90, 0), 0F, null)))));
        // The instruction names the spline by id and leaves its own point, progress and rotation
        // lists empty, so the path comes from the CAMERA_SPLINE definition sent just before.
        this.bedrock("CAMERA_INSTRUCTION", CameraInstruction.TYPE, instruction(null, null, null,
                new CameraInstruction.Spline(0F, 0, List.of(), List.of(), List.of(), "test:tour", true)));
        // After one tick the camera has moved only a little from the first point (4, 3, 8) towards
        // the second, (8, 3, 8), with yaw 90 from the spline's one rotation.
        assertNear("camera FREE at (4.45, 3.00, 8.04) pitch 0.0 yaw 90.0", this.tick(1).getFirst(), 0.5F);
        // After ten more ticks it is past (8, 3, 8) and heading towards (8, 3, 4).
        assertNear("camera FREE at (8.49, 2.86, 5.70) pitch 0.0 yaw 90.0", this.tick(9).getLast(), 0.5F);
        // The last sample before the end stays once the playback has run out.
        final List<String> rest = this.tick(30);
        // It comes to rest near the last point, (4, 5, 4).
        assertNear("camera FREE at (4.00, 5.00, 4.00) pitch 0.0 yaw 90.0", rest.getLast(), 0.7F);
        // The line at index 20 of the 30 ticks already equals the last one, so the pose no longer
        // changes once playback is over.
        assertEquals(rest.get(20), rest.getLast());
    }

    @Test
    void followOrbitCirclesThePlayerAndAWallPullsItIn() {
        this.freeCamera(false);
        // Switches to preset number 2 and gives no position or rotation of its own.
        this.bedrock("CAMERA_INSTRUCTION", CameraInstruction.TYPE, instruction(new CameraInstruction.SetCamera(ORBIT, null, null, null, null, null, null, null, false), null, null, null));
        // A radius of 6 at pitch 45 gives 6 × cos 45 ≈ 4.24 level and 4.24 up; yaw 135 splits the
        // level part into 3 along +x and 3 along +z. 5.86 - 4.24 = 1.62 puts the pivot at the
        // height the eased test starts from.
        assertEquals(List.of("camera BOOM at (3.00, 5.86, 3.00) pitch 45.0 yaw 135.0"), this.tick(1));
        this.bedrock("LEVEL_CHUNK", this.wall());
        // The stone at z 2 lies between the pivot and the orbit position at z 3. The camera comes
        // in to 1.85, short of the point at 2.00 where the stone is met, and a second line names
        // that block.
        assertEquals(List.of("camera BOOM at (1.85, 4.24, 1.85) pitch 45.0 yaw 135.0", "camera blocked by minecraft:stone at (2.00, 4.41, 2.00)"), this.tick(1));
    }

    @Test
    void aimAssistChoosesTheStoneInView() {
        this.freeCamera(false);
        // The wall supplies the stone blocks the assist chooses among.
        this.bedrock("LEVEL_CHUNK", this.wall());
        this.bedrock("CAMERA_AIM_ASSIST_PRESETS", CameraAimAssistData.Definitions.TYPE, new CameraAimAssistData.Definitions(
                List.of(new CameraAimAssistData.Category("test:blocks", List.of(), List.of(new CameraAimAssistData.Priority("minecraft:stone", 20)), List.of(), List.of(), null, null)),
                List.of(new CameraAimAssistData.Preset("test:aim", List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), null, "test:blocks")), 0));
        this.bedrock("CONTROL_SCHEME_SET", new byte[]{1});
        // The command picks the test:aim preset, whose category test:blocks gives minecraft:stone
        // a priority of 20.
        this.bedrock("CAMERA_AIM_ASSIST", CameraAimAssistData.Command.TYPE, new CameraAimAssistData.Command("test:aim", 60F, 40F, 8F, 0, 0, false));
        // The view arrives on the tick; the target is a stone block in front of the player's eyes.
        assertEquals(List.of("camera FREE at (4.00, 3.00, 8.00) pitch 0.0 yaw -180.0",
                "aim assist target minecraft:stone at (0, 1, 2), aim point (0.50, 1.50, 2.00), turn to pitch 3.3 yaw -14.0"), this.tick(1));
    }

    @Test
    void skinsAreReassembledAndAFragmentOutOfOrderIsRefused() throws Exception {
        this.join();
        // The raw PLAYER_LIST goes through host.bedrock directly, so what the host sends on is
        // collected in host.sent and not printed.
        this.host.bedrock(ClientboundBedrockPackets.PLAYER_LIST, HexFormat.of().parseHex(PLAYER_LIST));
        // Of everything sent, only the skin fragment records are kept; there are two, one for each
        // player's skin.
        final List<NativeSkinFragment> fragments = this.host.sent().stream().map(ExampleHost.Sent::record).filter(NativeSkinFragment.class::isInstance).map(NativeSkinFragment.class::cast).toList();
        assertEquals(2, fragments.size());
        // The second half of a transfer first: the assembler refuses it and keeps nothing.
        final NativeSkinFragment whole = fragments.getFirst();
        // A copy starting at offset 32, holding the rest of the first fragment's data, claims to
        // be a later part of the same transfer; sent before any offset-0 part, it is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> this.mod.accept(new NativeSkinFragment(whole.player(), whole.localPlayer(), whole.transfer(), whole.totalLength(), 32,
                Arrays.copyOfRange(whole.data(), 32, whole.data().length))));
        // The fragments as sent still assemble afterwards, so the refused part left nothing behind
        // to clash with.
        fragments.forEach(this.mod::accept);
        final List<String> lines = this.tick(1);
        // Both skins are reported on the next tick, in the order their fragments were accepted,
        // right after that tick's first line.
        assertEquals(List.of("skin of " + whole.player() + " assembled: a, 1x1", "skin of " + fragments.get(1).player() + " assembled: b, 1x1"), lines.subList(1, 3));
    }

    @Test
    void actorsWaveAndRaiseTheirShield() {
        this.join();
        // The zombie gets runtime id 21, the id the WAVE payload is described as naming.
        this.bedrock("ADD_ACTOR", TestPackets.addActor(20, 21, "minecraft:zombie", new Position3f(2F, 64F, 2F), List.of()));
        this.bedrock("ANIMATE_ENTITY", HexFormat.of().parseHex(WAVE));
        // The local player (runtime id 7) raises a shield: blocking and transitioning, then blocking.
        this.bedrock("SET_ACTOR_DATA", TestPackets.setActorData(7, List.of(TestPackets.data(ActorDataIds.RESERVED_092, EntityDataTypesBedrock.LONG, 3L << 8))));
        // The tick's first line is skipped; the shield line and the wave line come next.
        assertEquals(List.of("actor minecraft:player shield bob 4.000", "actor minecraft:zombie controller.animation.zombie.wave states [animation.zombie.wave, default]"),
                this.tick(1).subList(1, 3));
        // With both bits cleared, the shield line is gone and the wave line comes right after the
        // first.
        this.bedrock("SET_ACTOR_DATA", TestPackets.setActorData(7, List.of(TestPackets.data(ActorDataIds.RESERVED_092, EntityDataTypesBedrock.LONG, 0L))));
        assertEquals(List.of("actor minecraft:zombie controller.animation.zombie.wave states [animation.zombie.wave, default]"), this.tick(1).subList(1, 2));
    }

    @Test
    void aSoundGetsACaptionThatRunsOut() {
        this.join();
        this.bedrock("PLAY_SOUND", HexFormat.of().parseHex(ORB));
        // The caption starts at 3.00 s.
        assertEquals("caption subtitles.random.orb LEFT 3.00 s", this.tick(1).getLast());
        // One tick later it reads 2.95, a step of 0.05 s per tick, so three seconds is 60 ticks.
        assertEquals("caption subtitles.random.orb LEFT 2.95 s", this.tick(1).getLast());
        // After 62 ticks in all the caption has run out, and the last line is a camera pose again.
        assertTrue(this.tick(60).getLast().startsWith("camera"), "no caption after three seconds");
    }

    @Test
    void aPayloadOfAnOlderVersionIsRefused() throws Exception {
        // Only the follow-state channel is registered here, so the first payload the host sends on
        // it is the follow state.
        this.bedrock("START_GAME", TestPackets.startGame());
        this.host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(CameraFollowState.CHANNEL));
        // The data of the first payload sent on that channel is wrapped without copying.
        final ByteBuf payload = Unpooled.wrappedBuffer(this.host.sent().stream().filter(sent -> CameraFollowState.CHANNEL.equals(sent.channel())).findFirst().orElseThrow().data());
        // A leading string is read past, leaving the reader index on the byte that the next step
        // marks as the version.
        Types.STRING.read(payload);
        // The follow state as the plug-in wrote it, marked as version 1.
        payload.setByte(payload.readerIndex(), 1);
        // setByte leaves the reader index where it was, so TYPE.read starts at the altered byte
        // and refuses it.
        assertThrows(IllegalArgumentException.class, () -> CameraFollowState.TYPE.read(payload));
    }

    @Test
    void aCorrectionAnsweredByTheTeleportPutsThePlayerBack() {
        this.join();
        this.play("bedrock PLAY_STATUS 00000003");
        // The client at (1.5, 64, 3.5), then the mod's prediction for its input frame.
        this.play("java MOVE_PLAYER_POS_ROT 3ff80000000000004050000000000000400c00000000000042b400004120000001");
        this.tick(1);
        this.play("java CUSTOM_PAYLOAD 1f766961626564726f636b3a706c617965725f70726564696374696f6e5f7637079111013fc00000427e0000406000003dcccccd00000000000000004100000000");
        this.tick(1);
        // The next frame is taken before the server's answer for the first.
        this.play("java CUSTOM_PAYLOAD 1f766961626564726f636b3a706c617965725f70726564696374696f6e5f7637079111023fc00000427e0000406000003dcccccd00000000000000004100000000");
        this.tick(1);
        // The server puts the player at (2, 65.62, 3) with a fall of 0.08.
        this.play("bedrock CORRECT_PLAYER_MOVE_PREDICTION 0000000040713d834200004040000000000ad7a3bd000000000000000000000000000102");
        // The server's y of 65.62 is reported as feet at 64.00, 1.62 lower, and the fall of 0.08
        // becomes a vertical motion of -0.08.
        assertEquals("correction 1 for input frame 1: feet (2.00, 64.00, 3.00), motion (0.00, -0.08, 0.00)", this.tick(1).get(1));
    }

    @Test
    void flightFollowsTheAbilities() {
        this.join();
        // A vertical fly speed of 2.
        this.play("bedrock UPDATE_ABILITIES fbffffffffffffff01000101000026080000060000cdcccc3d00000040cdcccc3d");
        // After drag the upward speed is 0.180, which is 0.6 of 0.300.
        assertEquals("flight up 0.300, after drag 0.180", this.tick(1).getLast());
    }

    @Test
    void waterFlowingAwayPushesThePlayer() {
        this.join();
        this.bedrock("LEVEL_CHUNK", this.wall());
        final BlockStateRewriter rewriter = this.host.user().get(BlockStateRewriter.class);
        // A source at the player's feet (the origin), flowing water of depths 1 and 2 along +x.
        for (int depth = 0; depth < 3; depth++) {
            // Depth 0 at x 0 is the source; depths 1 and 2 at x 1 and 2 are the flowing water.
            this.bedrock("UPDATE_BLOCK", BlockTestPackets.updateBlock(new BlockPosition(depth, 0, 0), rewriter.bedrockId(BlockState.fromString("minecraft:water[liquid_depth=" + depth + "]")), 0));
        }
        // contains checks every line of the tick. The damped current 0.0112 is 0.8 of 0.0140, and
        // only x is nonzero because the flow runs along +x.
        assertTrue(this.tick(1).contains("water current (0.0140, 0.0000, 0.0000), damped (0.0112, 0.0000, 0.0000)"));
    }

    @Test
    void aBubbleColumnOverSoulSandLiftsThePlayer() {
        this.join();
        this.bedrock("LEVEL_CHUNK", this.wall());
        final BlockStateRewriter rewriter = this.host.user().get(BlockStateRewriter.class);
        // Soul sand under the player's feet (the origin), a bubble column over water where it stands.
        this.bedrock("UPDATE_BLOCK", BlockTestPackets.updateBlock(new BlockPosition(0, -1, 0), rewriter.bedrockId(BlockState.fromString("minecraft:soul_sand")), 0));
        this.bedrock("UPDATE_BLOCK", BlockTestPackets.updateBlock(new BlockPosition(0, 0, 0), rewriter.bedrockId(BlockState.fromString("minecraft:bubble_column[drag_down=false]")), 0));
        this.bedrock("UPDATE_BLOCK", BlockTestPackets.updateBlock(new BlockPosition(0, 0, 0), rewriter.bedrockId(BlockState.fromString("minecraft:water[liquid_depth=0]")), 1));
        // The lift takes the vertical motion from 0.000 to 0.200 within the one tick.
        assertTrue(this.tick(1).contains("geyser lifts the player: vertical motion 0.000 to 0.200"));
    }

    @Test
    void aGeyserBoostLandsOnThePredictedFrame() {
        this.join();
        this.play("bedrock PLAY_STATUS 00000003");
        this.play("java MOVE_PLAYER_POS_ROT 3ff80000000000004050000000000000400c00000000000042b400004120000001");
        this.tick(1);
        // The mod's prediction for frame 2, taken by the next tick; the boost of 20 ticks follows.
        this.play("java CUSTOM_PAYLOAD 1f766961626564726f636b3a706c617965725f70726564696374696f6e5f7637079111023fc00000427e0000406000003dcccccd00000000000000004100000000");
        this.tick(1);
        // The effect arrives after the prediction for frame 2 has been taken.
        this.play("bedrock MOVEMENT_EFFECT 07021403");
        this.play("bedrock UPDATE_ABILITIES fbffffffffffffff01000101000026080000060000cdcccc3d00000040cdcccc3d");
        // Both lines follow the tick's first one: the boost, then the same flight numbers as in
        // flightFollowsTheAbilities.
        assertEquals(List.of("geyser boost active", "flight up 0.300, after drag 0.180"), this.tick(1).subList(1, 3));
    }

    @Test
    void theJavaPacksActorLibraryIsReadBack() throws Exception {
        // The resource packs example: the Java pack the plug-in serves carries actor_library.bin.
        final List<String> lines = new ArrayList<>();
        // The script is read from a path relative to the working directory; blank lines and lines
        // starting with # are skipped, and every other line is played in order.
        for (final String line : Files.readAllLines(Path.of("../examples/resourcepacks.txt"))) {
            // Every printed line is kept here, prefix included, so the checks below look for "
            // mod " themselves.
            if (!line.isBlank() && !line.startsWith("#")) this.host.play(line, this.mod, lines::add);
        }
        // The whole output serves as the failure message.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("  mod actor library server layer: [") && line.contains("manifest.json")), String.join("\n", lines));
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("  mod exception")));
    }

    @Test
    void theServedPacksWavIsDecodedAndItsTextsNameTheCaption() throws Exception {
        final UUID id = UUID.fromString("5a1e0000-0000-4000-8000-0000000000aa");
        // A 16-bit mono WAV of 3 frames at 8000 Hz.
        final byte[] wav = TestPackets.bytes(buffer -> {
            // The RIFF size counts what follows it: 4 bytes of "WAVE", 24 of the fmt chunk and 8
            // of the data header make 36, plus 6 data bytes, giving 42.
            buffer.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII)).writeIntLE(36 + 6).writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            // PCM format 1, one channel, 8000 Hz; the byte rate of 16000 is 8000 frames × 2 bytes,
            // with a block align of 2 and 16 bits per sample.
            buffer.writeIntLE(16).writeShortLE(1).writeShortLE(1).writeIntLE(8000).writeIntLE(16000).writeShortLE(2).writeShortLE(16);
            // A data chunk of 6 bytes holds three 2-byte samples, 0, 1000 and -1000, which the
            // decoder reports as 3 frames.
            buffer.writeBytes("data".getBytes(StandardCharsets.US_ASCII)).writeIntLE(6).writeShortLE(0).writeShortLE(1000).writeShortLE(-1000);
        });
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (final String[] file : new String[][]{{"manifest.json", "{\"format_version\":2,\"header\":{\"uuid\":\"" + id + "\",\"version\":[1,0,0]}}"},
                    {"texts/en_US.lang", "subtitles.random.orb=Experience orb tinkles\n"}, {"sounds/random/orb.wav", null}}) {
                zip.putNextEntry(new ZipEntry(file[0]));
                // A null content marks the entry that takes the WAV bytes; every other entry is
                // its string in UTF-8.
                zip.write(file[1] == null ? wav : file[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // The archive is taken only after the try block has closed the zip stream, since closing
        // writes its end records.
        final byte[] pack = bytes.toByteArray();
        this.join();
        // The pack is offered, sized, sent as one chunk at offset 0 and then stacked; the decode
        // line is printed in answer to the stack packet.
        this.bedrock("RESOURCE_PACKS_INFO", ResourcePackTestPacks.info(id, "1.0.0", ""));
        this.bedrock("RESOURCE_PACK_DATA_INFO", ResourcePackTestPacks.dataInfo(id, pack.length, pack));
        this.bedrock("RESOURCE_PACK_CHUNK_DATA", ResourcePackTestPacks.chunk(id, pack.length, pack, 0));
        final List<String> loaded = this.bedrock("RESOURCE_PACK_STACK", ResourcePackTestPacks.stack(id, ""));
        assertTrue(loaded.contains("sounds/random/orb.wav: 3 frames, 1 channels at 8000 Hz"), String.join("\n", loaded));
        this.bedrock("PLAY_SOUND", HexFormat.of().parseHex(ORB));
        // The caption now shows the pack's en_US text instead of the bare key seen in
        // aSoundGetsACaptionThatRunsOut.
        assertEquals("caption Experience orb tinkles LEFT 3.00 s", this.tick(1).getLast());
    }

    @Test
    void anAccentedSearchFindsTheRecipeTheFurnaceBookSent() {
        this.join();
        // The furnace UI pack goes through the same offer, size, chunk and stack steps as in the
        // test above.
        final byte[] pack = ResourcePackTestPacks.furnaceUiPack();
        this.bedrock("RESOURCE_PACKS_INFO", ResourcePackTestPacks.info(ResourcePackTestPacks.FURNACE_UI_PACK, "1.0.0", ""));
        this.bedrock("RESOURCE_PACK_DATA_INFO", ResourcePackTestPacks.dataInfo(ResourcePackTestPacks.FURNACE_UI_PACK, pack.length, pack));
        this.bedrock("RESOURCE_PACK_CHUNK_DATA", ResourcePackTestPacks.chunk(ResourcePackTestPacks.FURNACE_UI_PACK, pack.length, pack, 0));
        this.bedrock("RESOURCE_PACK_STACK", ResourcePackTestPacks.stack(ResourcePackTestPacks.FURNACE_UI_PACK, ""));
        // Beef (20) cooks into the server's crème brûlée (21).
        this.play("bedrock ITEM_REGISTRY " + ITEMS);
        // The recipe takes minecraft:beef to the item with id 21.
        this.bedrock("CRAFTING_DATA", SpecialTestPackets.furnaceRecipe(this.host, "minecraft:beef", 21));
        // The two cooking channels are registered only here, in addition to those of join.
        this.play("java CUSTOM_PAYLOAD " + HexFormat.of().formatHex(TestPackets.register(NativeCookingMessage.CHANNEL, NativeCookingProgress.CHANNEL)));
        this.play("bedrock CONTAINER_OPEN 030200400001");
        this.play("bedrock INVENTORY_CONTENT " + FURNACE_CONTENT);
        // The search term is the mod's own RECIPE_QUERY, and the hit is listed by the part of its
        // id after "example:".
        assertTrue(this.tick(1).contains("recipe search " + ExampleMod.RECIPE_QUERY + " finds [crème_brûlée]"));
    }
}
