/*
 * Checks how camera packets from a Bedrock server become records on Java plugin channels, warning
 * logs and stored camera state. Each test drives an ExampleHost: Bedrock bodies built by the
 * helpers below go in through bedrock(), and Java custom payloads go in through java() for channel
 * registration and aim-assist control. Then sent() and logs() are drained and checked, and the
 * CameraEffectsStorage attached to host.user() is read. Registering a channel can itself send the
 * channel's current state, so several tests re-register to inspect a full snapshot. Aim-assist
 * views only go out when tick() runs.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.CameraAimAssistActivation;
import net.draberia.viabedrock.api.model.CameraAimAssistMessage;
import net.draberia.viabedrock.api.model.CameraAimAssistView;
import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraFadeState;
import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraFovState;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.api.model.CameraSplineProgram;
import net.draberia.viabedrock.api.model.CameraSplineState;
import net.draberia.viabedrock.api.model.CameraTargetTracker;
import net.draberia.viabedrock.api.model.CameraTrackingState;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.CameraAimAssistData;
import net.draberia.viabedrock.protocol.model.CameraAimAssistRegistry;
import net.draberia.viabedrock.protocol.model.CameraInstruction;
import net.draberia.viabedrock.protocol.model.CameraPreset;
import net.draberia.viabedrock.protocol.model.CameraPresetRegistry;
import net.draberia.viabedrock.protocol.model.CameraSplineDefinition;
import net.draberia.viabedrock.protocol.storage.CameraEffectsStorage;
import org.junit.jupiter.api.Test;

/**
 * Every test builds its own host, so no state carries over between tests. The static helpers only
 * encode bodies or build records and never touch a host.
 */
class CameraPacketsTest {

    /**
     * ADD and STOP are action bytes and POSITIONAL and ROTATIONAL are type bytes, both written by
     * shake(). The tests expect a type or action of 2 to be dropped as unknown.
     */
    private static final int ADD = 0, STOP = 1, POSITIONAL = 0, ROTATIONAL = 1;
    /**
     * Lists the eight camera channels. Registering all of them lets every kind of effect produce a
     * record, so a test can assert that some channels stay silent.
     */
    private static final String[] ALL_CHANNELS = {CameraShakeState.CHANNEL, CameraFadeState.CHANNEL, CameraFovState.CHANNEL, CameraPositionState.CHANNEL,
            CameraTrackingState.CHANNEL, CameraFollowState.CHANNEL, CameraSplineState.CHANNEL, CameraAimAssistMessage.CHANNEL};

    /**
     * A joined client that has registered the channels; what the join and the registration sent is
     * taken away.
     */
    private static ExampleHost joined(final String... channels) throws Exception {
        // The host has no game until START_GAME arrives, and the registration is sent after it.
        final ExampleHost host = new ExampleHost();
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(channels));
        // Registration can send a snapshot of each registered channel, so draining here leaves
        // later sent() calls holding only what the caller's packets caused.
        host.sent();
        return host;
    }

    /**
     * Reduces the drained entries to their channel names, so one equals checks both the order and
     * the count of the outgoing records.
     */
    private static List<String> channels(final List<ExampleHost.Sent> sent) {
        return sent.stream().map(ExampleHost.Sent::channel).toList();
    }

    /**
     * Encodes a CAMERA_SHAKE body as two little-endian floats followed by a type byte and an
     * action byte. For example, shake(0.5F, 2F, ROTATIONAL, ADD) is 4 + 4 + 1 + 1 = 10 bytes.
     * Values such as NaN or a type of 9 are written as given, so invalid bodies can be built.
     */
    private static byte[] shake(final float intensity, final float duration, final int type, final int action) {
        return TestPackets.bytes(buffer -> buffer.writeFloatLE(intensity).writeFloatLE(duration).writeByte(type).writeByte(action));
    }

    /**
     * Fills only the name, the parent, the position, the rotation, the radius and the aim assist,
     * and passes null for the other optional fields. A null Vec3 or Vec2 leaves all of its
     * components null, so the preset takes them from its parent or from defaults.
     */
    private static CameraPreset preset(final String name, final String parent, final CameraInstruction.Vec3 position, final CameraInstruction.Vec2 rotation, final Float radius, final CameraPreset.AimAssist aimAssist) {
        return new CameraPreset(name, parent, position == null ? null : position.x(), position == null ? null : position.y(), position == null ? null : position.z(),
                rotation == null ? null : rotation.x(), rotation == null ? null : rotation.y(), null, null, null, null, null, null, null, null, radius, null, null, null, null,
                aimAssist, null, false, null);
    }

    /**
     * A preset's place in this list is the index that set() later names, so index 0 is the first
     * preset of the most recent list.
     */
    private static byte[] presets(final CameraPreset... presets) {
        return TestPackets.bytes(CameraPreset.LIST_TYPE, List.of(presets));
    }

    /**
     * Only the set, clear, fade, field-of-view and spline parts can be given. The other four parts
     * of the instruction are always null.
     */
    private static byte[] instruction(final CameraInstruction.SetCamera set, final Boolean clear, final CameraInstruction.Fade fade, final CameraInstruction.FieldOfView fov, final CameraInstruction.Spline spline) {
        return TestPackets.bytes(CameraInstruction.TYPE, new CameraInstruction(set, clear, fade, null, null, fov, spline, null, null));
    }

    /**
     * Picks the preset by its index in the last list. presetsAndInstructionsSendFadeFovAndPosition
     * shows that a given position overrides the preset's own, while the pitch and yaw still come
     * from the preset.
     */
    private static CameraInstruction.SetCamera set(final long preset, final CameraInstruction.Vec3 position) {
        return new CameraInstruction.SetCamera(preset, null, position, null, null, null, null, null, false);
    }

    /**
     * An instruction that plays the spline definition of that name.
     */
    private static byte[] play(final String name) {
        // The spline's own duration, points and frames are all empty, so the name alone has to
        // select a definition sent earlier by CAMERA_SPLINE.
        return instruction(null, null, null, null, new CameraInstruction.Spline(0F, 0, List.of(), List.of(), List.of(), name, true));
    }

    /**
     * A catmull-rom spline of 3 s through four points, with two progress frames and one rotation.
     */
    private static CameraSplineDefinition spline(final String name) {
        // Progress runs from 0 to 1 between 0 s and 3 s. The first frame eases with in_out_sine
        // and the second has no ease. The single rotation turns 90 degrees about y at 0 s.
        // splinePlaysByName expects each of these values in the program.
        return new CameraSplineDefinition(name, 3F, "CatmullRom",
                List.of(new CameraInstruction.Vec3(0, 70, 0), new CameraInstruction.Vec3(10, 70, 0), new CameraInstruction.Vec3(10, 70, 10), new CameraInstruction.Vec3(0, 75, 10)),
                List.of(new CameraInstruction.Progress(0F, 0F, "in_out_sine"), new CameraInstruction.Progress(1F, 3F, null)),
                List.of(new CameraInstruction.Rotation(new CameraInstruction.Vec3(0, 90, 0), 0F, null)));
    }

    /**
     * Each CAMERA_SPLINE packet replaces all earlier definitions, as
     * splinesReplaceTheirDefinitionsAndExtendARunningProgram checks.
     */
    private static byte[] splines(final CameraSplineDefinition... definitions) {
        return TestPackets.bytes(CameraSplineDefinition.LIST_TYPE, List.of(definitions));
    }

    /**
     * Aim-assist definitions that replace the earlier ones: one category and one preset of that name.
     */
    private static CameraAimAssistData.Definitions aimDefinitions(final String preset) {
        // The category test:mobs gives minecraft:zombie a priority of 30, and the preset maps
        // minecraft:bow to that category. The lists are built fresh on each call, so the equality
        // check against view.definitions() relies on value equality, not identity.
        return new CameraAimAssistData.Definitions(
                List.of(new CameraAimAssistData.Category("test:mobs", List.of(new CameraAimAssistData.Priority("minecraft:zombie", 30)), List.of(), List.of(), List.of(), 10, null)),
                List.of(new CameraAimAssistData.Preset(preset, List.of(), List.of(), List.of(), List.of(), List.of(), List.of(new CameraAimAssistData.ItemCategory("minecraft:bow", "test:mobs")), "test:mobs", null)),
                0);
    }

    private static byte[] aimAssistPresets(final String preset) {
        // Encodes a CAMERA_AIM_ASSIST_PRESETS body from the same definitions that aimDefinitions
        // returns.
        return TestPackets.bytes(CameraAimAssistData.Definitions.TYPE, aimDefinitions(preset));
    }

    /**
     * Only the preset, the angle and the action vary. The fixed 30 and 8 reappear as the third and
     * fourth values of the expected Settings. Action 0 sets the aim assist and action 1 clears it.
     */
    private static byte[] aimCommand(final String preset, final float angle, final int action) {
        return TestPackets.bytes(CameraAimAssistData.Command.TYPE, new CameraAimAssistData.Command(preset, angle, 30F, 8F, 0, action, false));
    }

    private static byte[] control(final long viewSequence, final boolean allowed) {
        // Wraps the control in a custom payload on the control channel. viewSequence must match
        // the sequence of the most recent fragment, or the host ignores the control.
        return TestPackets.payload(CameraAimAssistActivation.Control.CHANNEL, TestPackets.bytes(CameraAimAssistActivation.Control.TYPE, new CameraAimAssistActivation.Control(viewSequence, allowed)));
    }

    /**
     * The view carried by a one-fragment aim-assist message.
     */
    private static CameraAimAssistView view(final CameraAimAssistMessage.Fragment fragment) {
        // One fragment has to carry the whole message, so its total length must equal its data
        // length. A message split over several fragments fails here.
        assertEquals(fragment.totalLength(), fragment.data().length);
        return CameraAimAssistView.TYPE.read(Unpooled.wrappedBuffer(fragment.data()));
    }

    @Test
    void shakeStartsAndStops() throws Exception {
        // Only the shake channel is registered, so every record sent belongs to the shake.
        final ExampleHost host = joined(CameraShakeState.CHANNEL);
        host.bedrock(ClientboundBedrockPackets.CAMERA_SHAKE, shake(0.5F, 2F, ROTATIONAL, ADD));
        // Stop clears the shake whatever type and values come with it.
        host.bedrock(ClientboundBedrockPackets.CAMERA_SHAKE, shake(Float.NaN, -1F, 9, STOP));

        final List<ExampleHost.Sent> sent = host.sent();
        assertEquals(List.of(CameraShakeState.CHANNEL, CameraShakeState.CHANNEL), channels(sent));
        // The first record has sequence 1, a non-stop command with the type, intensity and
        // duration as sent, and a snapshot with one event. The stop takes sequence 2.
        final CameraShakeState started = (CameraShakeState) sent.get(0).record();
        assertEquals(1, started.sequence());
        assertEquals(new CameraShakeState.Command(false, ROTATIONAL, 0.5F, 2F), started.command());
        assertEquals(List.of(new CameraShakeState.Event(ROTATIONAL, 0.5F, 2F)), started.snapshot().events());
        final CameraShakeState stopped = (CameraShakeState) sent.get(1).record();
        assertEquals(2, stopped.sequence());
        assertTrue(stopped.command().stop());
        assertEquals(List.of(), stopped.snapshot().events());
        assertEquals(0F, stopped.snapshot().rotational());
    }

    @Test
    void invalidShakesAreDroppedAndAFullTimelineIsKept() throws Exception {
        // No game has started and no channel is registered, so the shakes change only the stored
        // timeline and nothing is sent.
        final ExampleHost host = new ExampleHost();
        // An unknown type, a NaN intensity and an unknown action are dropped without a warning.
        host.bedrock(ClientboundBedrockPackets.CAMERA_SHAKE, shake(1F, 1F, 2, ADD));
        host.bedrock(ClientboundBedrockPackets.CAMERA_SHAKE, shake(Float.NaN, 1F, POSITIONAL, ADD));
        host.bedrock(ClientboundBedrockPackets.CAMERA_SHAKE, shake(1F, 1F, POSITIONAL, 2));
        assertEquals(List.of(), host.logs());
        // The timeline holds at most MAX_EVENTS events: one more is logged and the events stay.
        for (int i = 0; i <= CameraShakeState.MAX_EVENTS; i++) {
            host.bedrock(ClientboundBedrockPackets.CAMERA_SHAKE, shake(1F, 1000F, POSITIONAL, ADD));
        }
        assertEquals(List.of("WARNING Ignoring invalid camera shake: Too many camera shake events"), host.logs());

        // The game starts only now. The registration then sends a snapshot of the stored timeline,
        // and the last entry drained is that snapshot.
        host.bedrock(ClientboundBedrockPackets.START_GAME, TestPackets.startGame());
        host.sent();
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(CameraShakeState.CHANNEL));
        final CameraShakeState state = (CameraShakeState) host.sent().getLast().record();
        // The sequence equals MAX_EVENTS, so the three invalid shakes and the rejected add never
        // took a sequence number.
        assertEquals(CameraShakeState.MAX_EVENTS, state.sequence());
        assertEquals(CameraShakeState.MAX_EVENTS, state.snapshot().events().size());
    }

    @Test
    void presetsAndInstructionsSendFadeFovAndPosition() throws Exception {
        final ExampleHost host = joined(CameraFadeState.CHANNEL, CameraFovState.CHANNEL, CameraPositionState.CHANNEL, CameraTrackingState.CHANNEL, CameraFollowState.CHANNEL);
        // The single preset sets position (1, 2, 3), pitch 10 and yaw 20, and gives no radius or
        // aim assist.
        host.bedrock(ClientboundBedrockPackets.CAMERA_PRESETS, presets(preset("minecraft:free", "", new CameraInstruction.Vec3(1, 2, 3), new CameraInstruction.Vec2(10, 20), null, null)));

        List<ExampleHost.Sent> sent = host.sent();
        // A preset list alone sends only tracking and follow state. Fade, FOV and position stay
        // silent until an instruction arrives.
        assertEquals(List.of(CameraTrackingState.CHANNEL, CameraFollowState.CHANNEL), channels(sent));
        final CameraTrackingState presets = (CameraTrackingState) sent.get(0).record();
        assertEquals(1, presets.epoch());
        // This is the first list, so the epoch is 1. No set has come yet, so the active preset is
        // -1.
        assertEquals(-1, presets.activePreset());
        // Unset limits default to the full range and the tracking radius to 50.
        assertEquals(List.of(new CameraTrackingState.Preset(0, 0, 0, new CameraPose.Vector(1, 2, 3), 10, 20, new CameraTargetTracker.Settings(0, false, 0, 360, 0, 180, false, 50))), presets.presets());

        // The fade times are 0.5 s in, 1 s hold and 0.5 s out, and the colour (1, 0, 0) is red.
        // The FOV eases to 70 degrees over 1 s.
        host.bedrock(ClientboundBedrockPackets.CAMERA_INSTRUCTION, instruction(null, null,
                new CameraInstruction.Fade(new CameraInstruction.Times(0.5F, 1F, 0.5F), new CameraInstruction.Vec3(1, 0, 0)),
                new CameraInstruction.FieldOfView(70F, 1F, "in_out_sine", false), null));
        host.bedrock(ClientboundBedrockPackets.CAMERA_INSTRUCTION, instruction(set(0, new CameraInstruction.Vec3(5, 6, 7)), null, null, null, null));

        sent = host.sent();
        assertEquals(List.of(CameraFadeState.CHANNEL, CameraFovState.CHANNEL, CameraPositionState.CHANNEL, CameraTrackingState.CHANNEL, CameraFollowState.CHANNEL), channels(sent));
        final CameraFadeState fade = (CameraFadeState) sent.get(0).record();
        assertEquals(List.of(1F, 0F, 0F), List.of(fade.red(), fade.green(), fade.blue()));
        // The points are cumulative times paired with opacity. The fade-in ends at 0.5 with
        // opacity 1, the hold ends at 0.5 + 1 = 1.5, and the fade-out ends at 1.5 + 0.5 = 2 with
        // opacity 0.
        assertEquals(List.of(new CameraFadeState.Point(0.5F, 1F), new CameraFadeState.Point(1.5F, 1F), new CameraFadeState.Point(2F, 0F)), fade.points());
        final CameraFovState fov = (CameraFovState) sent.get(1).record();
        assertEquals(1, fov.sequence());
        assertEquals(new CameraFovState.Command(70F, 1F, CameraEase.IN_OUT_SINE, false), fov.command());
        assertEquals(CameraFovState.Value.LOCAL, fov.transition().start());
        // The target is stored in radians, so 70 degrees becomes 70 times the conversion factor.
        // The start stays at the local value.
        assertEquals(CameraFovState.Value.constant(70F * CameraFovState.DEGREES_TO_RADIANS), fov.transition().target());
        final CameraPositionState position = (CameraPositionState) sent.get(2).record();
        assertEquals(1, position.sequence());
        // The position comes from the set, (5, 6, 7), and the pitch and yaw come from the preset,
        // 10 and 20.
        assertTrue(position.live());
        assertEquals(CameraPositionState.Mode.FREE, position.mode());
        assertEquals(new CameraPose.Vector(5, 6, 7), position.position());
        assertEquals(List.of(10F, 20F), List.of(position.pitch(), position.yaw()));
        final CameraTrackingState tracking = (CameraTrackingState) sent.get(3).record();
        assertEquals(0, tracking.activePreset());
        assertEquals(1, tracking.positionSequence());
        assertEquals(new CameraPose.Vector(5, 6, 7), tracking.presets().getFirst().position());
        assertEquals(1, tracking.presets().getFirst().positionSequence());
        // The only preset is minecraft:free, and the follow list stays empty for it, with no
        // active follow preset.
        final CameraFollowState follow = (CameraFollowState) sent.get(4).record();
        assertEquals(-1, follow.activePreset());
        assertEquals(List.of(), follow.presets());
        assertEquals(1.62F, follow.playerOriginOffset());

        // A new preset list, where index 0 names another preset: none is active.
        host.bedrock(ClientboundBedrockPackets.CAMERA_PRESETS, presets(preset("minecraft:follow_orbit", "", null, null, null, null), preset("minecraft:free", "", null, null, null, null)));
        // Index 0 now names minecraft:follow_orbit, so the earlier set no longer resolves to an
        // active tracking preset.
        assertEquals(-1, ((CameraTrackingState) host.sent().getFirst().record()).activePreset());
    }

    @Test
    void presetListsThatDoNotResolve() throws Exception {
        final ExampleHost host = joined(CameraFollowState.CHANNEL);
        // A child inherits its parent's fields; a preset whose parent is missing stays unresolved
        // but the list is kept.
        host.bedrock(ClientboundBedrockPackets.CAMERA_PRESETS, presets(
                preset("minecraft:follow_orbit", "", null, null, 4F, null),
                preset("test:orbit", "minecraft:follow_orbit", null, null, null, null),
                preset("test:lost", "test:none", null, null, 2F, null)));
        assertEquals(List.of("WARNING Unresolved camera presets: [test:lost]"), host.logs());
        final CameraFollowState follow = (CameraFollowState) host.sent().getFirst().record();
        // The follow list holds ids 0 and 1, both with radius 4, so the child inherited its
        // parent's radius. test:lost, at index 2, is left out.
        assertEquals(List.of(0L, 1L), follow.presets().stream().map(CameraFollowState.Preset::id).toList());
        assertEquals(List.of(4F, 4F), follow.presets().stream().map(CameraFollowState.Preset::radius).toList());

        // Duplicate names reject the whole list: logged, and the earlier presets stay.
        final CameraPresetRegistry kept = host.user().get(CameraEffectsStorage.class).presets();
        host.bedrock(ClientboundBedrockPackets.CAMERA_PRESETS, presets(preset("minecraft:free", "", null, null, null, null), preset("minecraft:free", "", null, null, null, null)));
        assertEquals(List.of("WARNING Ignoring invalid camera presets: Duplicate camera preset: minecraft:free"), host.logs());
        assertTrue(host.sent().isEmpty());
        // assertSame, not assertEquals: the registry object is still the same instance, so it was
        // not replaced even by an equal copy.
        assertSame(kept, host.user().get(CameraEffectsStorage.class).presets());
    }

    @Test
    void rejectedPartsOfAnInstruction() throws Exception {
        final ExampleHost host = joined(CameraFadeState.CHANNEL, CameraFovState.CHANNEL, CameraPositionState.CHANNEL);
        host.bedrock(ClientboundBedrockPackets.CAMERA_PRESETS, presets(preset("minecraft:free", "", null, null, null, null)));

        // An invalid fade rejects the whole instruction, its FOV too.
        host.bedrock(ClientboundBedrockPackets.CAMERA_INSTRUCTION, instruction(null, null,
                new CameraInstruction.Fade(new CameraInstruction.Times(0.5F, -1F, 0.5F), null), new CameraInstruction.FieldOfView(70F, 0F, "linear", false), null));
        assertEquals(List.of("WARNING Ignoring invalid camera effect: Invalid camera fade instruction"), host.logs());
        assertTrue(host.sent().isEmpty());

        // A set to a preset index that resolves to nothing is logged and leaves the position as it
        // was; the fade that came with it still goes out.
        host.bedrock(ClientboundBedrockPackets.CAMERA_INSTRUCTION, instruction(set(1, null), null, new CameraInstruction.Fade(null, null), null, null));
        assertEquals(List.of("WARNING Ignoring camera position: Unresolved camera preset index 1"), host.logs());
        assertEquals(List.of(CameraFadeState.CHANNEL), channels(host.sent()));
        // The stored position stays EMPTY, so the rejected set left no partial state behind.
        assertEquals(CameraPositionState.EMPTY, host.user().get(CameraEffectsStorage.class).position());
    }

    @Test
    void splinePlaysByName() throws Exception {
        final ExampleHost host = joined(CameraSplineState.CHANNEL);
        // Definitions on their own send nothing. Only a named play sends a spline state.
        host.bedrock(ClientboundBedrockPackets.CAMERA_SPLINE, splines(spline("test:path")));
        assertTrue(host.sent().isEmpty());
        host.bedrock(ClientboundBedrockPackets.CAMERA_INSTRUCTION, play("test:path"));

        final List<ExampleHost.Sent> sent = host.sent();
        assertEquals(List.of(CameraSplineState.CHANNEL), channels(sent));
        final CameraSplineState state = (CameraSplineState) sent.getFirst().record();
        assertEquals(1, state.sequence());
        assertTrue(state.live());
        // A frame without an ease keeps the previous one; rotations turn into radians.
        assertEquals(new CameraSplineProgram(3F, false,
                List.of(new CameraPose.Vector(0, 70, 0), new CameraPose.Vector(10, 70, 0), new CameraPose.Vector(10, 70, 10), new CameraPose.Vector(0, 75, 10)),
                List.of(new CameraSplineProgram.Keyframe(new CameraPose.Vector(0, 0, 0), 0F, CameraEase.IN_OUT_SINE), new CameraSplineProgram.Keyframe(new CameraPose.Vector(1, 0, 0), 3F, CameraEase.IN_OUT_SINE)),
                List.of(new CameraSplineProgram.Keyframe(new CameraPose.Vector(0, 90 * 0.017453292F, 0), 0F, CameraEase.LINEAR))), state.program());
    }

    @Test
    void splinesReplaceTheirDefinitionsAndExtendARunningProgram() throws Exception {
        final ExampleHost host = joined(CameraSplineState.CHANNEL);
        // A new CAMERA_SPLINE replaces the definitions: the old name no longer resolves.
        host.bedrock(ClientboundBedrockPackets.CAMERA_SPLINE, splines(spline("test:a")));
        // test:b replaces test:a, so playing test:a afterwards is logged as unresolved and sends
        // nothing.
        host.bedrock(ClientboundBedrockPackets.CAMERA_SPLINE, splines(spline("test:b")));
        host.bedrock(ClientboundBedrockPackets.CAMERA_INSTRUCTION, play("test:a"));
        assertEquals(List.of("WARNING Ignoring camera position: Unresolved named camera spline test:a"), host.logs());
        assertTrue(host.sent().isEmpty());

        // Played again while it runs, the client gets the new command alone, while the program kept
        // (seen in the snapshot) carries the earlier keyframes in front.
        host.bedrock(ClientboundBedrockPackets.CAMERA_INSTRUCTION, play("test:b"));
        host.bedrock(ClientboundBedrockPackets.CAMERA_INSTRUCTION, play("test:b"));
        final CameraSplineState live = (CameraSplineState) host.sent().getLast().record();
        // The record sent to the client carries only the two progress frames of the new command.
        assertEquals(2, live.program().progress().size());
        // Registering again sends a snapshot of the kept program, which becomes the first entry
        // drained.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(CameraSplineState.CHANNEL));
        final CameraSplineState snapshot = (CameraSplineState) host.sent().getFirst().record();
        assertEquals(2, snapshot.sequence());
        // The snapshot has sequence 2 and progress times 0, 3, 0, 3: the first play's frames come
        // first and the second play's follow. Its two rotations are likewise one from each play.
        assertEquals(List.of(0F, 3F, 0F, 3F), snapshot.program().progress().stream().map(CameraSplineProgram.Keyframe::time).toList());
        assertEquals(2, snapshot.program().rotations().size());
    }

    @Test
    void clearReturnsToTheLocalCamera() throws Exception {
        // All channels are registered, so the check below also shows that fade, shake and aim
        // assist send nothing on a clear.
        final ExampleHost host = joined(ALL_CHANNELS);
        host.bedrock(ClientboundBedrockPackets.CAMERA_PRESETS, presets(preset("minecraft:free", "", null, null, null, null)));
        host.bedrock(ClientboundBedrockPackets.CAMERA_SPLINE, splines(spline("test:path")));
        host.bedrock(ClientboundBedrockPackets.CAMERA_INSTRUCTION, instruction(set(0, new CameraInstruction.Vec3(5, 6, 7)), null, null, null, null));
        host.bedrock(ClientboundBedrockPackets.CAMERA_INSTRUCTION, play("test:path"));
        host.sent();

        // The instruction holds only clear = true.
        host.bedrock(ClientboundBedrockPackets.CAMERA_INSTRUCTION, instruction(null, true, null, null, null));
        final List<ExampleHost.Sent> sent = host.sent();
        // The clear sends FOV, position, tracking, follow and spline state in this order, and
        // nothing on the other three channels.
        assertEquals(List.of(CameraFovState.CHANNEL, CameraPositionState.CHANNEL, CameraTrackingState.CHANNEL, CameraFollowState.CHANNEL, CameraSplineState.CHANNEL), channels(sent));
        assertTrue(((CameraFovState) sent.get(0).record()).command().clear());
        final CameraPositionState position = (CameraPositionState) sent.get(1).record();
        assertEquals(CameraPositionState.Mode.LOCAL, position.mode());
        // The set earlier took position sequence 1, so the clear takes 2 and returns the mode to
        // LOCAL.
        assertEquals(2, position.sequence());
        assertEquals(-1, ((CameraTrackingState) sent.get(2).record()).activePreset());
        // The spline record carries a null program once the clear has stopped the running spline.
        assertNull(((CameraSplineState) sent.get(4).record()).program());
    }

    @Test
    void aimAssistFollowsTheCameraPresetAndAsksTheServer() throws Exception {
        final ExampleHost host = joined(CameraAimAssistMessage.CHANNEL);
        // The camera preset names test:aim as its aim assist, and that later becomes the active
        // preset name in the view.
        final CameraPreset camera = preset("minecraft:free", "", null, null, null, new CameraPreset.AimAssist("test:aim", null, null, null));
        host.bedrock(ClientboundBedrockPackets.CAMERA_PRESETS, presets(camera));
        host.bedrock(ClientboundBedrockPackets.CAMERA_INSTRUCTION, instruction(set(0, null), null, null, null, null));
        host.bedrock(ClientboundBedrockPackets.CAMERA_AIM_ASSIST_PRESETS, aimAssistPresets("test:aim"));
        host.bedrock(ClientboundBedrockPackets.CAMERA_AIM_ASSIST_ACTOR_PRIORITY, TestPackets.bytes(CameraAimAssistData.ActorPriorities.TYPE,
                new CameraAimAssistData.ActorPriorities(List.of(new CameraAimAssistData.ActorPriority(0, 0, 7, 50)))));
        // CONTROL_SCHEME_SET is a single byte. The value 2 reappears as view.controlScheme().
        host.bedrock(ClientboundBedrockPackets.CONTROL_SCHEME_SET, new byte[]{2});
        host.bedrock(ClientboundBedrockPackets.CAMERA_AIM_ASSIST, aimCommand("test:aim", 20F, 0));
        assertTrue(host.sent().isEmpty(), "the view goes out on the tick");

        host.tick(1);
        final List<ExampleHost.Sent> sent = host.sent();
        assertEquals(List.of(CameraAimAssistMessage.CHANNEL), channels(sent));
        final CameraAimAssistMessage.Fragment fragment = (CameraAimAssistMessage.Fragment) sent.getFirst().record();
        final CameraAimAssistView view = view(fragment);
        assertEquals(aimDefinitions("test:aim"), view.definitions());
        assertEquals(new CameraAimAssistRegistry.Settings("test:aim", 20F, 30F, 8F, false, false), view.active());
        assertEquals(2, view.controlScheme());
        // The actor priority entry becomes an ActorKey built from its first three values, mapped
        // to the priority 50.
        assertEquals(Map.of(new CameraAimAssistRegistry.ActorKey(0, 0, 7), 50), view.actorPriorities());
        assertEquals(new CameraAimAssistView.Context(1, 1, 0, CameraPresetRegistry.Base.FREE, camera), view.camera());

        // The client allows aim assist for the view it was sent: the server is asked for the
        // camera preset's aim assist.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, control(fragment.sequence(), true));
        final List<ExampleHost.Sent> requests = host.sent();
        assertEquals(List.of(ServerboundBedrockPackets.CLIENT_CAMERA_AIM_ASSIST), requests.stream().map(ExampleHost.Sent::type).toList());
        // The request names the active camera preset, minecraft:free.
        assertEquals(new CameraAimAssistActivation.Request("minecraft:free", 0, true), CameraAimAssistActivation.Request.TYPE.read(Unpooled.wrappedBuffer(requests.getFirst().data())));
    }

    @Test
    void aimAssistAsksNothingForACameraNameTooLongForTheRequest() throws Exception {
        final ExampleHost host = joined(CameraAimAssistMessage.CHANNEL);
        // 65 UTF-8 bytes: cut to 64 it would name another preset, or break a character.
        host.bedrock(ClientboundBedrockPackets.CAMERA_PRESETS, presets(preset("minecraft:free", "", null, null, null, null),
                preset("test:" + "é".repeat(30), "minecraft:free", null, null, null, new CameraPreset.AimAssist("test:aim", null, null, null))));
        // Index 1 selects the long-named child, so that preset is the active camera preset.
        host.bedrock(ClientboundBedrockPackets.CAMERA_INSTRUCTION, instruction(set(1, null), null, null, null, null));
        host.bedrock(ClientboundBedrockPackets.CAMERA_AIM_ASSIST_PRESETS, aimAssistPresets("test:aim"));
        host.tick(1);
        // The first fragment after the tick supplies the sequence the control must match. Without
        // a match, the check below would not test the name length.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, control(((CameraAimAssistMessage.Fragment) host.sent().getFirst().record()).sequence(), true));
        assertTrue(host.sent().isEmpty());
    }

    @Test
    void aimAssistCommandsThatDoNotApply() throws Exception {
        final ExampleHost host = joined(CameraAimAssistMessage.CHANNEL);
        // These steps set up an active test:aim state and drain the view it sends, so only later
        // changes show up.
        host.bedrock(ClientboundBedrockPackets.CAMERA_AIM_ASSIST_PRESETS, aimAssistPresets("test:aim"));
        host.bedrock(ClientboundBedrockPackets.CAMERA_AIM_ASSIST, aimCommand("test:aim", 20F, 0));
        host.tick(1);
        host.sent();

        // A command for an undefined preset is dropped, and one with an angle outside 10..90 is
        // taken and discarded on the tick: the settings stay and no new view goes out.
        host.bedrock(ClientboundBedrockPackets.CAMERA_AIM_ASSIST, aimCommand("test:other", 20F, 0));
        host.tick(1);
        host.bedrock(ClientboundBedrockPackets.CAMERA_AIM_ASSIST, aimCommand("test:aim", 5F, 0));
        host.tick(1);
        // Neither of the two ticks sent a view, and nothing was logged for either rejected
        // command.
        assertTrue(host.sent().isEmpty());
        assertEquals(List.of(), host.logs());
        // The earlier active settings are still stored.
        assertEquals("test:aim", host.user().get(CameraEffectsStorage.class).aimAssist().active().preset());

        // Clearing needs no defined preset.
        host.bedrock(ClientboundBedrockPackets.CAMERA_AIM_ASSIST, aimCommand("test:other", 0F, 1));
        host.tick(1);
        assertNull(view((CameraAimAssistMessage.Fragment) host.sent().getFirst().record()).active());
    }

    @Test
    void aimAssistUpdatesOverTheLimitsAreLoggedAndTheStateKept() throws Exception {
        // The host never joins, so only the stored priorities and the logs change.
        final ExampleHost host = new ExampleHost();
        // At most MAX_TOTAL_ENTRIES actor priorities are kept over all updates.
        final int updates = CameraAimAssistData.MAX_TOTAL_ENTRIES / CameraAimAssistData.MAX_ENTRIES + 1;
        for (int update = 0; update < updates; update++) {
            final List<CameraAimAssistData.ActorPriority> entries = new ArrayList<>();
            // The actor id update × MAX_ENTRIES + actor is unique across all updates, so no entry
            // overwrites another and every entry counts toward the total.
            for (int actor = 0; actor < CameraAimAssistData.MAX_ENTRIES; actor++) entries.add(new CameraAimAssistData.ActorPriority(0, 0, update * CameraAimAssistData.MAX_ENTRIES + actor, 1));
            host.bedrock(ClientboundBedrockPackets.CAMERA_AIM_ASSIST_ACTOR_PRIORITY, TestPackets.bytes(CameraAimAssistData.ActorPriorities.TYPE, new CameraAimAssistData.ActorPriorities(entries)));
        }
        // Only one warning appears, so only the last update goes over the limit and is rejected as
        // a whole.
        assertEquals(List.of("WARNING Ignoring invalid aim-assist update: Too many retained aim-assist actor priorities"), host.logs());
        // The stored count equals the total limit.
        assertEquals(CameraAimAssistData.MAX_TOTAL_ENTRIES, host.user().get(CameraEffectsStorage.class).aimAssist().actorPriorities().size());
    }

    @Test
    void aimAssistControlsThatAskNothing() throws Exception {
        final ExampleHost host = joined(CameraAimAssistMessage.CHANNEL);
        host.bedrock(ClientboundBedrockPackets.CAMERA_AIM_ASSIST_PRESETS, aimAssistPresets("test:aim"));
        host.tick(1);
        // The tick sends the first view, and its sequence is the one a control must answer.
        final long current = ((CameraAimAssistMessage.Fragment) host.sent().getFirst().record()).sequence();

        // A control for an older view is ignored.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, control(current - 1, true));
        assertTrue(host.sent().isEmpty());
        // Without a camera preset the request clears; the same control again asks nothing more.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, control(current, true));
        // The second control repeats the first exactly, so it adds no request.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, control(current, true));
        final List<ExampleHost.Sent> sent = host.sent();
        assertEquals(1, sent.size());
        // No camera preset is active, so the request names no preset; the 1 and true are as this
        // test expects.
        assertEquals(new CameraAimAssistActivation.Request("", 1, true), CameraAimAssistActivation.Request.TYPE.read(Unpooled.wrappedBuffer(sent.getFirst().data())));
    }

    @Test
    void trailingByteRejectsEachCameraPacket() throws Exception {
        final ExampleHost host = joined(ALL_CHANNELS);
        // Each body is valid on its own. Map.of gives no iteration order, and none is needed,
        // since every packet is checked on its own.
        final Map<ClientboundBedrockPackets, byte[]> packets = Map.of(
                ClientboundBedrockPackets.CAMERA_SHAKE, shake(1F, 1F, POSITIONAL, ADD),
                ClientboundBedrockPackets.CAMERA_PRESETS, presets(preset("minecraft:free", "", null, null, null, null)),
                ClientboundBedrockPackets.CAMERA_INSTRUCTION, instruction(null, null, new CameraInstruction.Fade(null, null), null, null),
                ClientboundBedrockPackets.CAMERA_SPLINE, splines(spline("test:path")),
                ClientboundBedrockPackets.CAMERA_AIM_ASSIST_PRESETS, aimAssistPresets("test:aim"),
                ClientboundBedrockPackets.CAMERA_AIM_ASSIST_ACTOR_PRIORITY, TestPackets.bytes(CameraAimAssistData.ActorPriorities.TYPE, new CameraAimAssistData.ActorPriorities(List.of())),
                ClientboundBedrockPackets.CAMERA_AIM_ASSIST, aimCommand("", 20F, 1),
                ClientboundBedrockPackets.CONTROL_SCHEME_SET, new byte[]{2});
        // Every body gets one extra zero byte at the end. Each must throw IllegalArgumentException
        // with a message starting "Unexpected ", and the packet name tells which packet failed.
        packets.forEach((packet, data) -> assertTrue(assertThrows(IllegalArgumentException.class, () -> host.bedrock(packet, Arrays.copyOf(data, data.length + 1)), packet.name())
                .getMessage().startsWith("Unexpected "), packet.name()));

        // The tick would send an aim-assist view if any packet had changed that state, so an empty
        // send shows that none did.
        host.tick(1);
        assertTrue(host.sent().isEmpty());
        assertEquals(List.of(), host.logs());
        final CameraEffectsStorage camera = host.user().get(CameraEffectsStorage.class);
        // The stored state is still at its starting values: no control scheme, the empty preset
        // registry, no instruction and no aim-assist presets or settings. So a rejected packet
        // changes nothing before it fails.
        assertNull(camera.controlScheme());
        assertEquals(CameraPresetRegistry.EMPTY, camera.presets());
        assertNull(camera.lastInstruction());
        assertEquals(Map.of(), camera.aimAssist().presets());
        assertNull(camera.aimAssist().active());
    }

}
