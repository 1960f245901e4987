package net.draberia.viabedrock.example;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.draberia.viabedrock.api.model.CameraAimAssistBlocks;
import net.draberia.viabedrock.api.model.CameraAimAssistClientState;
import net.draberia.viabedrock.api.model.CameraAimAssistControls;
import net.draberia.viabedrock.api.model.CameraAimAssistFrame;
import net.draberia.viabedrock.api.model.CameraAimAssistFrustum;
import net.draberia.viabedrock.api.model.CameraAimAssistMessage;
import net.draberia.viabedrock.api.model.CameraAimAssistPolicies;
import net.draberia.viabedrock.api.model.CameraAimAssistTargeting;
import net.draberia.viabedrock.api.model.CameraAudioListener;
import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraFollowRuntime;
import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPoseTimeline;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraRaycast;
import net.draberia.viabedrock.api.model.CameraSplineState;
import net.draberia.viabedrock.api.model.CameraTargetTracker;
import net.draberia.viabedrock.api.model.CameraTrackingRuntime;
import net.draberia.viabedrock.api.model.CameraTrackingState;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.draberia.viabedrock.api.model.ActorSpatialCommand;
import net.draberia.viabedrock.api.model.FlightMovement;
import net.draberia.viabedrock.api.model.FlightMovementContext;
import net.draberia.viabedrock.api.model.FluidCurrent;
import net.draberia.viabedrock.api.model.GeyserMovement;
import net.draberia.viabedrock.api.model.WaterMovement;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.MovementEffectTimeline;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerCorrectionTracker;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeActorStates;
import net.draberia.viabedrock.api.model.NativeAnimationControllers;
import net.draberia.viabedrock.api.model.NativeAnimationMessage;
import net.draberia.viabedrock.api.model.NativeBlockIdentifiers;
import net.draberia.viabedrock.api.model.NativeBlockView;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeSkinAssembler;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.api.model.SoundCaptions;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.api.resourcepack.SoundTranslations;
import net.draberia.viabedrock.api.resourcepack.WaveSound;
import net.draberia.viabedrock.api.resourcepack.ui.CookingRecipeSearch;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.model.CameraAimAssistRegistry;

/**
 * Plays the companion mod's part: hands each payload the plug-in sends to the api class the mod
 * would give it to, and advances those classes one client tick (50 ms) at a time. The world they
 * ask for is answered from what the plug-in has sent.
 */
public final class ExampleMod {

    private static final float TICK = 0.05F;
    private static final float FOV = 70.0F;
    private static final float EYE_HEIGHT = 1.62F;
    /**
     * What the player types in the furnace book's search box: "Crème" with its accent as a
     * combining mark, in capitals.
     */
    static final String RECIPE_QUERY = "CRE\u0300ME";

    private final CameraFollowRuntime follow = new CameraFollowRuntime();
    private final CameraTrackingRuntime tracking = new CameraTrackingRuntime();
    private final CameraPoseTimeline pose = new CameraPoseTimeline();
    private final CameraAimAssistClientState aimAssist = new CameraAimAssistClientState();
    private final CameraAimAssistBlocks aimAssistBlocks = new CameraAimAssistBlocks();
    private final NativeBlockView blocks = new NativeBlockView();
    private final NativeActorStates actors = new NativeActorStates();
    /**
     * The actors in the order they were first sent, to print them.
     */
    private final Set<UUID> actorOrder = new LinkedHashSet<>();
    private UUID localPlayerUuid;
    /**
     * One assembler per player, as skin transfers of several players may be under way.
     */
    private final Map<UUID, NativeSkinAssembler> skins = new HashMap<>();
    private final List<String> assembledSkins = new ArrayList<>();
    private final List<String> recipeSearches = new ArrayList<>();
    private final SoundCaptions captions = new SoundCaptions();
    /**
     * The packs' texts, once the Java pack is loaded.
     */
    private SoundTranslations translations = new SoundTranslations(List.of());
    private final PlayerCorrectionTracker corrections = new PlayerCorrectionTracker();
    private final MovementEffectTimeline movementEffects = new MovementEffectTimeline();
    private FlightMovementContext flight;
    private final List<String> movement = new ArrayList<>();
    private CameraPositionState position = CameraPositionState.EMPTY;
    private CameraAudioListener listener;
    /**
     * The local player as the aim-assist binding names it; its feet stand where the plug-in last
     * put them, at the origin until then.
     */
    private CameraAimAssistMessage.Binding localPlayer;
    private CameraPose.Vector playerFeet = CameraPose.Vector.ZERO;
    private float playerYaw;
    private int clientTick;
    /**
     * Where the follow camera's last ray this tick met a block.
     */
    private CameraRaycast.Hit cameraHit;

    public ExampleMod() {
        this.pose.begin(this.playerPose(), 0.0F, CameraEase.LINEAR);
    }

    /**
     * One decoded payload, as the mod's handler for its channel would take it.
     */
    public void accept(final Object payload) {
        switch (payload) {
            case final CameraFollowState state -> this.follow.accept(state);
            case final CameraTrackingState state -> this.tracking.accept(state);
            case final CameraSplineState state -> this.tracking.accept(state);
            case final CameraPositionState state -> {
                this.position = state;
                // A live update blends from the pose on screen; a resent one snaps.
                this.pose.begin(this.pose.current(), state.live() ? state.duration() : 0.0F, state.ease());
            }
            case final NativeBlockIdentifiers message -> this.blocks.accept(message);
            case final NativeActorMessage message -> {
                if (message.localPlayer() && this.localPlayerUuid == null) this.localPlayerUuid = message.uuid();
                if (message instanceof NativeActorMessage.Snapshot) this.actorOrder.add(message.localPlayer() ? this.localPlayerUuid : message.uuid());
                this.actors.apply(message, this.localPlayerUuid);
            }
            case final ActorSpatialCommand message -> this.actors.apply(message, this.localPlayerUuid);
            case final NativeActorBoundsMessage message -> this.actors.apply(message, this.localPlayerUuid);
            case final NativeAnimationMessage message -> this.actors.apply(message, this.localPlayerUuid);
            case final NativeSkinFragment fragment -> {
                final SkinData skin = this.skins.computeIfAbsent(fragment.player(), player -> new NativeSkinAssembler()).accept(fragment);
                if (skin != null) {
                    this.assembledSkins.add("skin of " + fragment.player() + " assembled: " + skin.skinId() + ", " + skin.skinImage().width() + "x" + skin.skinImage().height());
                }
            }
            case final SoundPlaybackMessage.Play play -> this.caption(play);
            case final NativeCookingMessage message -> {
                // The furnace book's search over the recipe names the plug-in sent.
                final CookingRecipeSearch search = new CookingRecipeSearch(RECIPE_QUERY);
                final List<String> found = new ArrayList<>();
                for (final CookingUi.Recipe recipe : message.view().book().recipes()) {
                    if (search.matches(() -> recipe.outputName().getBytes(StandardCharsets.UTF_8), () -> new byte[0])) found.add(recipe.outputName());
                }
                this.recipeSearches.add("recipe search " + RECIPE_QUERY + " finds " + found);
            }
            case final PlayerCorrection correction -> this.corrections.accept(correction);
            case final MovementEffect effect -> this.movementEffects.accept(effect);
            case final FlightMovementContext context -> this.flight = context;
            case final CameraAimAssistMessage message -> {
                this.aimAssist.accept(this.aimAssist.generation(), message);
                if (message instanceof final CameraAimAssistMessage.Binding binding && binding.localPlayer()) this.localPlayer = binding;
            }
            default -> {
            }
        }
    }

    /**
     * The Java resource pack the plug-in served, as the mod loads it: the actor library's layers,
     * the effect resources taken from them, their sound captions' translations and their WAV
     * sounds decoded.
     */
    public List<String> acceptPack(final byte[] pack) throws IOException {
        final List<String> lines = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pack))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.getName().equals(NativeActorLibrary.PATH)) continue;
                final List<NativeActorLibrary.Layer> layers = NativeActorLibrary.decode(new ByteArrayInputStream(zip.readAllBytes()));
                for (final NativeActorLibrary.Layer layer : layers) {
                    lines.add("actor library " + (layer.server() ? "server" : "built-in") + " layer: " + layer.resources().keySet().stream().sorted().toList());
                }
                final List<Map<String, byte[]>> effects = NativeActorLibrary.effects(layers);
                this.translations = new SoundTranslations(effects);
                for (final Map<String, byte[]> resources : effects) {
                    for (final Map.Entry<String, byte[]> resource : resources.entrySet()) {
                        if (!resource.getKey().endsWith(".wav")) continue;
                        final WaveSound.Audio audio = WaveSound.read(resource.getValue());
                        lines.add(resource.getKey() + ": " + audio.frames() + " frames, " + audio.channels() + " channels at " + audio.sampleRate() + " Hz");
                    }
                }
            }
        }
        return lines;
    }

    /**
     * A Java packet the plug-in sent: a PLAYER_POSITION moves the player; when it answers the
     * pending correction, the player takes that correction's position and motion.
     */
    public void acceptJava(final ExampleHost.Sent sent) {
        if (sent.type() != ClientboundPackets26_3.PLAYER_POSITION) return;
        final ByteBuf packet = Unpooled.wrappedBuffer(sent.data());
        final int teleportId = Types.VAR_INT.readPrimitive(packet);
        this.playerFeet = new CameraPose.Vector((float) packet.readDouble(), (float) packet.readDouble(), (float) packet.readDouble());
        final PlayerCorrection correction = this.corrections.consumePlayer(teleportId);
        if (correction == null) {
            this.movement.add("teleport " + teleportId + " to " + vector(this.playerFeet));
            return;
        }
        // The correction is the server's answer for the input frame it names: the player is put
        // back there with the server's motion; the movement effects of the frames since then are
        // replayed with the next predicted frame.
        this.playerFeet = new CameraPose.Vector(correction.javaPosition().x(), correction.javaPosition().y(), correction.javaPosition().z());
        // The corrected tick's frame: the newest input's frame less the ticks since the corrected one.
        final long frame = correction.timing().inputFrame() - (correction.timing().inputTick() - correction.timing().serverTick());
        this.movement.add("correction " + teleportId + " for input frame " + frame + ": feet " + vector(this.playerFeet)
                + ", motion " + vector(new CameraPose.Vector(correction.motion().x(), correction.motion().y(), correction.motion().z())));
    }

    /**
     * The mod's own prediction for a movement frame (a {@code java} line of the input plays it):
     * the movement-effect timeline runs up to that frame, replaying what a correction changed.
     */
    public void predicted(final PlayerPrediction prediction) {
        while (this.movementEffects.frameId() <= prediction.frameId()) {
            this.movementEffects.beginFrame();
            this.movementEffects.replayCorrections();
            this.movementEffects.completeFrame();
        }
    }

    /**
     * Advances one client tick and returns the state the classes give.
     */
    public List<String> tick() {
        this.clientTick++;
        this.cameraHit = null;
        final List<String> lines = new ArrayList<>();
        this.follow.advance(TICK, this.followActor(), this::followActor, this.world);
        this.tracking.advance(TICK, this::trackedActor);
        final int mode = this.position.mode().ordinal();
        final CameraPose desired = switch (this.position.mode()) {
            case FREE -> this.tracking.active(this.position.sequence(), FOV, mode);
            case BOOM -> this.follow.active(this.position.sequence(), FOV, mode);
            default -> null;
        };
        final CameraPose rendered = this.pose.advance(TICK, desired != null ? desired : this.playerPose(), null);
        lines.add("camera " + this.position.mode() + " " + describe(rendered) + (this.pose.blending() ? String.format(Locale.ROOT, " blending %.2f", this.pose.progress()) : ""));
        if (this.cameraHit != null && this.position.mode() == CameraPositionState.Mode.BOOM) {
            final CameraPose.Vector at = this.cameraHit.position();
            // A point on a block's upper face floors into the next cell: it is stepped back in.
            final float back = (this.cameraHit.face() & 1) == 0 ? 0.0F : 0.001F;
            final int face = this.cameraHit.face();
            lines.add("camera blocked by " + this.blocks.block(floor(at.x() - (face == 5 ? back : 0.0F)), floor(at.y() - (face == 1 ? back : 0.0F)), floor(at.z() - (face == 3 ? back : 0.0F))) + " at " + vector(at));
        }
        this.aimAssist(lines);
        lines.addAll(this.assembledSkins);
        this.assembledSkins.clear();
        lines.addAll(this.recipeSearches);
        this.recipeSearches.clear();
        this.actors.tick();
        for (final UUID uuid : this.actorOrder) {
            final NativeActorMessage.Snapshot actor = this.actors.get(uuid);
            if (actor == null) continue;
            final float bob = this.actors.shieldBlockingBob(uuid, 1.0F);
            if (bob != 0.0F) lines.add(String.format(Locale.ROOT, "actor %s shield bob %.3f", actor.identifier(), bob));
            final NativeAnimationControllers animations = this.actors.animations(uuid);
            if (animations != null) {
                animations.snapshot().controllers().forEach((controller, states) -> lines.add("actor " + actor.identifier() + " " + controller + " states " + states.keySet()));
            }
        }
        lines.addAll(this.movement);
        this.movement.clear();
        if (this.flight != null) {
            final int player = this.flight.entityId();
            for (final String boost : List.of("glide", "dolphin", "geyser")) {
                final boolean active = switch (boost) {
                    case "glide" -> this.movementEffects.hasGlideBoost(player);
                    case "dolphin" -> this.movementEffects.hasDolphinBoost(player);
                    default -> this.movementEffects.hasGeyserBoost(player);
                };
                if (active) lines.add(boost + " boost active");
            }
            // Flying up from a hover: the jump key's vertical input, then one frame of drag.
            final float up = FlightMovement.verticalInput(0.0F, 0.0F, 0.0F, true, true, false, false, false, this.flight);
            final Position3f finished = FlightMovement.finish(new Position3f(0.0F, up, 0.0F), 0.6F, 0.0F, 0.0F, this.flight);
            lines.add(String.format(Locale.ROOT, "flight up %.3f, after drag %.3f", up, finished.y()));
        }
        this.water(lines);
        this.geyser(lines);
        this.captions.advance(this.clientTick * 50_000_000L);
        this.captions.visible(false).forEach(caption -> lines.add(String.format(Locale.ROOT, "caption %s %s %.2f s", caption.text(), caption.direction(), caption.seconds())));
        if (this.position.playerAudio()) {
            this.listener = CameraAudioListener.player(this.playerEye(), 0.0F, this.playerYaw);
        }
        if (this.listener != null) lines.add("audio listener at " + vector(this.listener.position()));
        return lines;
    }

    /**
     * Aim assist on the player's view: the frame and held item (an empty hand), the frustum of the
     * active settings, the blocks seen in it, and the target chosen, with the turn towards it when
     * the camera and control scheme allow one.
     */
    private void aimAssist(final List<String> lines) {
        final CameraAimAssistRegistry.Settings settings = this.aimAssist.view() == null ? null : this.aimAssist.view().active();
        if (settings == null || this.aimAssist.frame() == null) return;
        final CameraAimAssistFrame.Angles angles = new CameraAimAssistFrame.Angles(0.0F, this.playerYaw);
        // The position the frame is given is the interaction origin: the player's eyes.
        this.aimAssist.frame().capture(this.clientTick, new CameraAimAssistFrame.Input() {
            @Override
            public CameraPose.Vector position() {
                return ExampleMod.this.playerEye();
            }

            @Override
            public CameraPose.Vector eye(final CameraPose.Vector position) {
                return position;
            }

            @Override
            public CameraAimAssistFrame.Rotation rotation() {
                return new CameraAimAssistFrame.Rotation(angles, angles);
            }

            @Override
            public boolean liquid(final int x, final int y, final int z) {
                return ExampleMod.this.blocks.fluidJavaId(x, y, z) != null && ExampleMod.this.blocks.fluidJavaId(x, y, z) >= 0;
            }
        });
        final CameraAimAssistFrame.Sample sample = this.aimAssist.frame().sample();
        final CameraAimAssistPolicies policies = this.aimAssist.policies();
        this.aimAssist.heldItem().capture(this.clientTick, false, "", settings.preset(), policies, sample.inLiquid());
        final CameraAimAssistPolicies.Selection selection = policies.select(settings.preset(), this.aimAssist.heldItem().category());
        final CameraAimAssistBlocks.World world = new CameraAimAssistBlocks.World() {
            @Override
            public CameraAimAssistBlocks.Block base(final int x, final int y, final int z) {
                final String identifier = ExampleMod.this.blocks.block(x, y, z);
                return identifier == null || identifier.equals("minecraft:air") ? null
                        : selection.block(identifier, List.of(), new CameraRaycast.Box(x, y, z, x + 1, y + 1, z + 1), liquid(identifier), 0);
            }

            @Override
            public CameraAimAssistBlocks.Block extra(final int x, final int y, final int z) {
                return null;
            }
        };
        // The frustum takes the vertical angle first.
        final CameraAimAssistFrustum frustum = CameraAimAssistFrustum.create(sample.eye(), sample.direction(), settings.angleY(), settings.angleX(), settings.distance());
        this.aimAssistBlocks.capture(this.clientTick, frustum, this.aimAssist.heldItem().targetLiquids(), world);
        final List<CameraAimAssistTargeting.Candidate<CameraAimAssistBlocks.Target>> candidates = this.aimAssistBlocks
                .visibleTargets(sample.eye(), settings.distance(), this.aimAssist.heldItem().targetLiquids(), world).stream().map(CameraAimAssistBlocks.Target::candidate).toList();
        final CameraAimAssistTargeting.Selection<CameraAimAssistBlocks.Target> target = CameraAimAssistTargeting.select(sample.eye(), sample.direction(), settings.distanceMode() ? 1 : 0, candidates);
        if (target == null) {
            lines.add("aim assist finds no target");
            return;
        }
        final CameraAimAssistBlocks.Cell cell = target.identity().hit().cell();
        final String camera = this.aimAssist.view().camera() == null ? null : "minecraft:" + this.aimAssist.view().camera().base().name().toLowerCase(Locale.ROOT);
        final Integer scheme = this.aimAssist.view().controlScheme();
        final String turn;
        if (scheme != null && CameraAimAssistControls.allowsInteraction(camera, scheme)) {
            final CameraAimAssistFrame.Angles to = CameraAimAssistFrame.interaction(angles, sample.interactionOrigin(), target.position());
            turn = String.format(Locale.ROOT, ", turn to pitch %.1f yaw %.1f", to.pitch(), to.yaw());
        } else {
            turn = "";
        }
        lines.add("aim assist target " + this.blocks.block(cell.x(), cell.y(), cell.z()) + " at (" + cell.x() + ", " + cell.y() + ", " + cell.z() + "), aim point " + vector(target.position()) + turn);
    }

    /**
     * A played sound's caption, placed left or right of where the player looks. The caption key
     * is the mod's own: "subtitles." and the Bedrock sound name.
     */
    private void caption(final SoundPlaybackMessage.Play play) {
        final String subtitle = "subtitles." + play.sound().name();
        if (!SoundCaptions.admits(play.sound().name(), subtitle, play.sound().volume(), true, false)) return;
        final CameraPose.Vector eye = this.playerEye();
        final Position3f source = new Position3f(play.sound().positionEighths().x() / 8.0F, play.sound().positionEighths().y() / 8.0F, play.sound().positionEighths().z() / 8.0F);
        final CameraAudioListener listener = CameraAudioListener.player(eye, 0.0F, this.playerYaw);
        final SoundCaptions.Direction direction = SoundCaptions.direction(source, new Position3f(eye.x(), eye.y(), eye.z()), position(listener.forward()), position(listener.up()), false);
        this.captions.refresh(this.translations.translate(subtitle, "en_US"), direction, false, 3000);
    }

    /**
     * In water, the current of the player's cell: each horizontal neighbour holding water of a
     * greater depth pulls towards it by the difference (the mod's own reading of the block
     * mirror's liquid_depth); the push at water strength, then one frame of water damping.
     */
    private void water(final List<String> lines) {
        final int x = floor(this.playerFeet.x()), y = floor(this.playerFeet.y()), z = floor(this.playerFeet.z());
        final Integer depth = this.waterDepth(x, y, z);
        if (depth == null) return;
        final FluidCurrent current = new FluidCurrent();
        for (final int[] side : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            final Integer next = this.waterDepth(x + side[0], y, z + side[1]);
            if (next != null && next > depth) current.accumulate(side[0] * (next - depth), 0.0F, side[1] * (next - depth));
        }
        final Position3f pushed = current.apply(new Position3f(0.0F, 0.0F, 0.0F), FluidCurrent.WATER_STRENGTH);
        final Position3f damped = WaterMovement.damp(pushed, 0, false, false, 0.8F, false);
        lines.add(String.format(Locale.ROOT, "water current (%.4f, %.4f, %.4f), damped (%.4f, %.4f, %.4f)", pushed.x(), pushed.y(), pushed.z(), damped.x(), damped.y(), damped.z()));
    }

    /**
     * Over an erupting cell, the geyser's lift on the player's box (0.6 wide, 1.8 high, at its
     * feet) standing still, with the cells read from the block mirror.
     */
    private void geyser(final List<String> lines) {
        final CameraPose.Vector feet = this.playerFeet;
        final Position3f minimum = new Position3f(feet.x() - 0.3F, feet.y(), feet.z() - 0.3F), maximum = new Position3f(feet.x() + 0.3F, feet.y() + 1.8F, feet.z() + 0.3F);
        final float lifted = GeyserMovement.calculate(minimum, maximum, 0.0F, true, false, this::geyserCell);
        if (lifted != 0.0F) lines.add(String.format(Locale.ROOT, "geyser lifts the player: vertical motion 0.000 to %.3f", lifted));
    }

    /**
     * A cell as GeyserMovement reads it: soul sand erupts; every block but air, liquids and bubble
     * columns collides; a liquid of depth 0 in either layer is a source.
     */
    private GeyserMovement.Cell geyserCell(final int x, final int y, final int z) {
        final NativeBlockIdentifiers.Name main = this.blocks.state(x, y, z, 0), extra = this.blocks.state(x, y, z, 1);
        final String identifier = main == null ? "minecraft:air" : main.identifier();
        final boolean colliding = !identifier.equals("minecraft:air") && !identifier.equals("minecraft:bubble_column") && !liquid(identifier);
        return new GeyserMovement.Cell(colliding, identifier.equals("minecraft:soul_sand"), source(main, true), source(extra, true), source(main, false) || source(extra, false));
    }

    /**
     * Whether a state is a source (depth 0) of water, or of any liquid.
     */
    private static boolean source(final NativeBlockIdentifiers.Name name, final boolean water) {
        return name != null && (water ? name.identifier().equals("minecraft:water") : liquid(name.identifier())) && "0".equals(name.properties().get("liquid_depth"));
    }

    private Integer waterDepth(final int x, final int y, final int z) {
        final NativeBlockIdentifiers.Name name = this.blocks.state(x, y, z, 0);
        return name == null || !name.identifier().equals("minecraft:water") ? null : Integer.valueOf(name.properties().getOrDefault("liquid_depth", "0"));
    }

    private static Position3f position(final CameraPose.Vector vector) {
        return new Position3f(vector.x(), vector.y(), vector.z());
    }

    private static boolean liquid(final String identifier) {
        return identifier.endsWith("water") || identifier.endsWith("lava");
    }

    private static int floor(final float value) {
        return (int) Math.floor(value);
    }

    private CameraPose.Vector playerEye() {
        return this.playerFeet.add(new CameraPose.Vector(0.0F, EYE_HEIGHT, 0.0F));
    }

    private CameraPose playerPose() {
        return CameraPose.fromDegrees(this.playerEye(), 0.0F, this.playerYaw, FOV, CameraPositionState.Mode.LOCAL.ordinal());
    }

    private UUID playerLifetime() {
        return this.localPlayer == null ? new UUID(0L, 0L) : this.localPlayer.lifetime();
    }

    private CameraFollowRuntime.Actor followActor() {
        return new CameraFollowRuntime.Actor(this.playerLifetime(), new CameraFollowRuntime.Sample(this.playerFeet, this.playerFeet.add(new CameraPose.Vector(0.0F, 0.9F, 0.0F)), this.playerYaw));
    }

    /**
     * An actor by its unique id: the local player, once the plug-in has named it.
     */
    private CameraFollowRuntime.Actor followActor(final long uniqueId) {
        return this.localPlayer != null && this.localPlayer.uniqueId() == uniqueId ? this.followActor() : null;
    }

    private CameraTrackingRuntime.Actor trackedActor(final long uniqueId) {
        final CameraFollowRuntime.Actor actor = this.followActor(uniqueId);
        return actor == null ? null : new CameraTrackingRuntime.Actor(actor.lifetime(), new CameraTargetTracker.Sample(actor.sample().center(), actor.sample().yaw()));
    }

    /**
     * The blocks as the camera's raycast sees them: every block but air a full cube, liquids
     * picked only once the ray has left the liquid it started in.
     */
    private final CameraRaycast.World rayWorld = new CameraRaycast.World() {
        @Override
        public CameraRaycast.Block base(final int x, final int y, final int z) {
            return block(ExampleMod.this.blocks.state(x, y, z, 0), x, y, z);
        }

        @Override
        public CameraRaycast.Block extra(final int x, final int y, final int z) {
            return block(ExampleMod.this.blocks.state(x, y, z, 1), x, y, z);
        }

        private static CameraRaycast.Block block(final NativeBlockIdentifiers.Name name, final int x, final int y, final int z) {
            if (name == null || name.identifier().equals("minecraft:air")) return null;
            final CameraRaycast.Box box = new CameraRaycast.Box(x, y, z, x + 1, y + 1, z + 1);
            final boolean liquid = liquid(name.identifier());
            return new CameraRaycast.Block(name.identifier(), liquid, box, box, liquid ? CameraRaycast.Pick.LIQUID : CameraRaycast.Pick.ALWAYS);
        }
    };

    /**
     * The world of the follow camera, from the blocks the plug-in has sent.
     */
    private final CameraFollowRuntime.World world = new CameraFollowRuntime.World() {
        @Override
        public CameraPose.Vector cast(final CameraPose.Vector start, final CameraPose.Vector end) {
            final CameraRaycast.Hit hit = CameraRaycast.cast(start, end, ExampleMod.this.rayWorld);
            if (hit != null) ExampleMod.this.cameraHit = hit;
            return hit == null ? null : hit.position();
        }

        @Override
        public boolean insideSolidBlock(final CameraPose.Vector point) {
            final String identifier = ExampleMod.this.blocks.block(floor(point.x()), floor(point.y()), floor(point.z()));
            return identifier != null && !identifier.equals("minecraft:air") && !liquid(identifier);
        }
    };

    private static String describe(final CameraPose pose) {
        final CameraPose.Vector angles = pose.orientation().angles();
        final float yaw = (CameraPose.PI - angles.y()) / CameraPose.DEGREES;
        return String.format(Locale.ROOT, "at %s pitch %.1f yaw %.1f", vector(pose.position()), -angles.x() / CameraPose.DEGREES, yaw - 360.0F * (float) Math.floor((yaw + 180.0F) / 360.0F));
    }

    private static String vector(final CameraPose.Vector vector) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", vector.x(), vector.y(), vector.z());
    }
}
