package net.draberia.viabedrock.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.CameraAimAssistMessage;
import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraSplineState;
import net.draberia.viabedrock.api.model.CameraTrackingState;
import net.draberia.viabedrock.api.model.NativeBlockIdentifiers;
import net.draberia.viabedrock.protocol.model.CameraAimAssistData;
import net.draberia.viabedrock.protocol.model.CameraInstruction;
import net.draberia.viabedrock.protocol.model.CameraPreset;
import net.draberia.viabedrock.protocol.model.CameraSplineDefinition;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.Test;

/**
 * The companion mod's part of the example: payloads as the plug-in writes them, handed to the api
 * classes, which each tick advances.
 */
class ExampleModTest {

    private static final int FREE = 0, ORBIT = 2;

    private final ExampleHost host = new ExampleHost();
    private final ExampleMod mod = new ExampleMod();

    /**
     * Runs the line and returns what the mod printed.
     */
    private List<String> play(final String line) {
        final List<String> out = new ArrayList<>();
        this.host.play(line, this.mod, printed -> {
            if (printed.startsWith("  mod ")) out.add(printed.substring(6));
        });
        return out;
    }

    private List<String> bedrock(final String packet, final byte[] data) {
        return this.play("bedrock " + packet + " " + HexFormat.of().formatHex(data));
    }

    private <T> void bedrock(final String packet, final Type<T> type, final T value) {
        this.bedrock(packet, TestPackets.bytes(type, value));
    }

    private List<String> tick(final int n) {
        return this.play("tick " + n);
    }

    private static CameraPreset preset(final String name, final String parent, final Float radius) {
        return new CameraPreset(name, parent, null, null, null, radius == null ? null : 30F, radius == null ? null : 0F, null, null, null, null, null, null, null, null, radius,
                null, null, null, null, null, null, false, null);
    }

    private static CameraInstruction instruction(final CameraInstruction.SetCamera set, final CameraInstruction.Target target, final Boolean removeTarget, final CameraInstruction.Spline spline) {
        return new CameraInstruction(set, null, null, target, removeTarget, null, spline, null, null);
    }

    /**
     * Joined with the camera channels registered, with the free camera, the follow orbit and an
     * orbit of radius 6; the free camera is set at (4, 3, 8) looking along -z, eased over a
     * second when asked.
     */
    private void freeCamera(final boolean eased) {
        this.bedrock("START_GAME", TestPackets.startGame());
        this.play("java CUSTOM_PAYLOAD " + HexFormat.of().formatHex(TestPackets.register(CameraPositionState.CHANNEL, CameraTrackingState.CHANNEL, CameraFollowState.CHANNEL,
                CameraSplineState.CHANNEL, CameraAimAssistMessage.CHANNEL, NativeBlockIdentifiers.CHANNEL)));
        this.bedrock("CAMERA_PRESETS", CameraPreset.LIST_TYPE, List.of(preset("minecraft:free", "", null), preset("minecraft:follow_orbit", "", null),
                preset("test:orbit", "minecraft:follow_orbit", 6F)));
        this.bedrock("CAMERA_INSTRUCTION", CameraInstruction.TYPE, instruction(new CameraInstruction.SetCamera(FREE,
                eased ? new CameraInstruction.Ease(CameraEase.IN_OUT_SINE.ordinal(), 1F) : null, new CameraInstruction.Vec3(4F, 3F, 8F), new CameraInstruction.Vec2(0F, 180F),
                null, null, null, null, false), null, null, null));
    }

    /**
     * LEVEL_CHUNK for column (0, 0) with one sub-chunk at y 0 to 15 holding a wall of stone at z 2.
     */
    private byte[] wall() {
        final BlockStateRewriter rewriter = this.host.user().get(BlockStateRewriter.class);
        final byte[] section = TestPackets.bytes(buffer -> {
            buffer.writeByte(9).writeByte(1).writeByte(0); // version, one layer, section y 0
            buffer.writeByte(1 << 1 | 1); // one bit per block, runtime ids
            final int[] words = new int[128];
            for (int i = 0; i < 4096; i++) if ((i >> 4 & 0xF) == 2) words[i / 32] |= 1 << i % 32;
            for (final int word : words) buffer.writeIntLE(word);
            BedrockTypes.VAR_INT.writePrimitive(buffer, 2);
            BedrockTypes.VAR_INT.writePrimitive(buffer, rewriter.bedrockId(BlockState.fromString("minecraft:air")));
            BedrockTypes.VAR_INT.writePrimitive(buffer, rewriter.bedrockId(BlockState.fromString("minecraft:stone")));
            buffer.writeByte(0).writeByte(0); // biomes: one plains section, the rest repeat it
            for (int i = 1; i < 24; i++) buffer.writeByte(0xFF);
            buffer.writeByte(0); // border blocks
        });
        return TestPackets.bytes(buffer -> {
            buffer.writeZero(3); // x, z, dimension
            buffer.writeByte(1).writeBoolean(false); // one sub-chunk, not cached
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
        final String[] want = expected.split("[ (),]+"), got = actual.split("[ (),]+");
        assertEquals(want.length, got.length, actual);
        for (int i = 0; i < want.length; i++) {
            if (want[i].matches("-?[0-9.]+")) assertEquals(Float.parseFloat(want[i]), Float.parseFloat(got[i]), tolerance, actual);
            else assertEquals(want[i], got[i], actual);
        }
    }

    @Test
    void easedPoseBlendsFromThePlayersEyes() {
        this.freeCamera(true);
        assertNear("camera FREE at (0.02, 1.63, 0.05) pitch 0.0 yaw -1.1 blending 0.05", this.tick(1).getFirst());
        assertNear("camera FREE at (2.00, 2.31, 4.00) pitch 0.0 yaw -90.0 blending 0.50", this.tick(9).getLast());
        assertEquals("camera FREE at (4.00, 3.00, 8.00) pitch 0.0 yaw -180.0", this.tick(10).getLast());
    }

    @Test
    void freeCameraTracksThePlayerUntilTold() {
        this.freeCamera(false);
        assertEquals(List.of("camera FREE at (4.00, 3.00, 8.00) pitch 0.0 yaw -180.0"), this.tick(1));
        // The local player's unique id is -5; the camera turns to its center at (0, 0.9, 0).
        this.bedrock("CAMERA_INSTRUCTION", CameraInstruction.TYPE, instruction(null, new CameraInstruction.Target(new CameraInstruction.Vec3(0F, 0F, 0F), -5L), null, null));
        assertEquals(List.of("camera FREE at (4.00, 3.00, 8.00) pitch 13.2 yaw 153.4"), this.tick(1));
        this.bedrock("CAMERA_INSTRUCTION", CameraInstruction.TYPE, instruction(null, null, true, null));
        assertEquals(List.of("camera FREE at (4.00, 3.00, 8.00) pitch 13.2 yaw 153.4"), this.tick(1));
    }

    @Test
    void splineMovesTheFreeCameraAndStopsPastItsEnd() {
        this.freeCamera(false);
        this.bedrock("CAMERA_SPLINE", CameraSplineDefinition.LIST_TYPE, List.of(new CameraSplineDefinition("test:tour", 1F, "CatmullRom",
                List.of(new CameraInstruction.Vec3(4, 3, 8), new CameraInstruction.Vec3(8, 3, 8), new CameraInstruction.Vec3(8, 3, 4), new CameraInstruction.Vec3(4, 5, 4)),
                List.of(new CameraInstruction.Progress(0F, 0F, null), new CameraInstruction.Progress(1F, 1F, null)),
                List.of(new CameraInstruction.Rotation(new CameraInstruction.Vec3(0, 90, 0), 0F, null)))));
        this.bedrock("CAMERA_INSTRUCTION", CameraInstruction.TYPE, instruction(null, null, null,
                new CameraInstruction.Spline(0F, 0, List.of(), List.of(), List.of(), "test:tour", true)));
        assertNear("camera FREE at (4.45, 3.00, 8.04) pitch 0.0 yaw 90.0", this.tick(1).getFirst(), 0.5F);
        assertNear("camera FREE at (8.49, 2.86, 5.70) pitch 0.0 yaw 90.0", this.tick(9).getLast(), 0.5F);
        // The last sample before the end stays once the playback has run out.
        final List<String> rest = this.tick(30);
        assertNear("camera FREE at (4.00, 5.00, 4.00) pitch 0.0 yaw 90.0", rest.getLast(), 0.7F);
        assertEquals(rest.get(20), rest.getLast());
    }

    @Test
    void followOrbitCirclesThePlayerAndAWallPullsItIn() {
        this.freeCamera(false);
        this.bedrock("CAMERA_INSTRUCTION", CameraInstruction.TYPE, instruction(new CameraInstruction.SetCamera(ORBIT, null, null, null, null, null, null, null, false), null, null, null));
        assertEquals(List.of("camera BOOM at (3.00, 5.86, 3.00) pitch 45.0 yaw 135.0"), this.tick(1));
        this.bedrock("LEVEL_CHUNK", this.wall());
        assertEquals(List.of("camera BOOM at (1.85, 4.24, 1.85) pitch 45.0 yaw 135.0", "camera blocked by minecraft:stone at (2.00, 4.41, 2.00)"), this.tick(1));
    }

    @Test
    void aimAssistChoosesTheStoneInView() {
        this.freeCamera(false);
        this.bedrock("LEVEL_CHUNK", this.wall());
        this.bedrock("CAMERA_AIM_ASSIST_PRESETS", CameraAimAssistData.Definitions.TYPE, new CameraAimAssistData.Definitions(
                List.of(new CameraAimAssistData.Category("test:blocks", List.of(), List.of(new CameraAimAssistData.Priority("minecraft:stone", 20)), List.of(), List.of(), null, null)),
                List.of(new CameraAimAssistData.Preset("test:aim", List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), null, "test:blocks")), 0));
        this.bedrock("CONTROL_SCHEME_SET", new byte[]{1});
        this.bedrock("CAMERA_AIM_ASSIST", CameraAimAssistData.Command.TYPE, new CameraAimAssistData.Command("test:aim", 60F, 40F, 8F, 0, 0, false));
        // The view arrives on the tick; the target is a stone block in front of the player's eyes.
        assertEquals(List.of("camera FREE at (4.00, 3.00, 8.00) pitch 0.0 yaw -180.0",
                "aim assist target minecraft:stone at (0, 1, 2), aim point (0.50, 1.50, 2.00), turn to pitch -36.0 yaw -14.0"), this.tick(1));
    }
}
