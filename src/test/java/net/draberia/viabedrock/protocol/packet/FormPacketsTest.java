/*
 * Checks the round trip of Bedrock server forms through a Java client running the companion mod. A
 * MODAL_FORM_REQUEST becomes a NativeFormMessage scene on the form or custom-form channel. The
 * Java CUSTOM_CLICK_ACTION packets that carry the form id come back as a MODAL_FORM_RESPONSE
 * holding JSON or a cancel reason. Without a registered channel, a form is refused at once.
 */
package net.draberia.viabedrock.protocol.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.function.Consumer;

import net.draberia.viabedrock.TestPackets;
import net.draberia.viabedrock.api.model.NativeFormMessage;
import net.draberia.viabedrock.example.ExampleHost;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.Test;

class FormPacketsTest {

    /**
     * The form id is an unsigned VarInt, followed by the form JSON as a Bedrock string.
     */
    static byte[] form(final int id, final String json) {
        return TestPackets.bytes(buffer -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, id);
            BedrockTypes.STRING.write(buffer, json);
        });
    }

    /**
     * The Java click id is followed by a compound that the consumer fills in.
     */
    static byte[] click(final String id, final Consumer<CompoundTag> payload) {
        final CompoundTag tag = new CompoundTag();
        payload.accept(tag);
        return TestPackets.bytes(buffer -> {
            Types.STRING.write(buffer, id);
            Types.TAG.write(buffer, tag);
        });
    }

    private static ExampleHost withForms() throws Exception {
        // No server UI pack: the bundled UI draws the forms.
        final ExampleHost host = new ExampleHost();
        // Registers both channels, so the forms can be drawn as both simple and custom scenes.
        host.java(ServerboundPackets26_3.CUSTOM_PAYLOAD, TestPackets.register(NativeFormMessage.CHANNEL, NativeFormMessage.CUSTOM_CHANNEL));
        host.sent();
        return host;
    }

    /**
     * The one MODAL_FORM_RESPONSE sent: its answer JSON, or "cancel N".
     */
    private static String response(final List<ExampleHost.Sent> sent) {
        // Fails unless exactly one packet went out and it is a MODAL_FORM_RESPONSE.
        assertEquals(List.of("MODAL_FORM_RESPONSE"), sent.stream().map(packet -> packet.type().getName()).toList());
        final ByteBuf data = Unpooled.wrappedBuffer(sent.getFirst().data());
        BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(data);
        final String answer = data.readBoolean() ? BedrockTypes.STRING.read(data) : null;
        // Without an answer, a true flag is followed by a reason byte. A true flag with the byte 1
        // gives "cancel 1", and a false flag gives "none".
        return answer != null ? answer : data.readBoolean() ? "cancel " + data.readByte() : "none";
    }

    @Test
    void simpleAndModalFormsAreShownAndAnswered() throws Exception {
        final ExampleHost host = withForms();
        host.bedrock(ClientboundBedrockPackets.MODAL_FORM_REQUEST, form(3, "{\"type\":\"form\",\"title\":\"Menu\",\"content\":\"Pick\",\"buttons\":[{\"text\":\"A\"},{\"text\":\"B\"}]}"));
        final List<ExampleHost.Sent> shown = host.sent();
        assertEquals(NativeFormMessage.CHANNEL, shown.getFirst().channel());
        final NativeFormMessage message = (NativeFormMessage) shown.getFirst().record();
        assertEquals(3, message.formId());
        // The scene's buttons send the action number together with a response id built from the
        // form id.
        assertTrue(message.scene().contains("\"action\":1") && message.scene().contains("\"response_id\":\"viabedrock:form/3\""));
        host.java(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, click("viabedrock:form/3", tag -> tag.putInt("action", 1)));
        // Button index 1 is answered as "1".
        assertEquals("1", response(host.sent()));

        host.bedrock(ClientboundBedrockPackets.MODAL_FORM_REQUEST, form(4, "{\"type\":\"modal\",\"title\":\"Sure?\",\"content\":\"\",\"button1\":\"Yes\",\"button2\":\"No\"}"));
        host.sent();
        host.java(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, click("viabedrock:form/4", tag -> tag.putInt("action", 0)));
        // Action 0 on a modal form means its first button, which is answered as "true".
        assertEquals("true", response(host.sent()));
    }

    @Test
    void customFormIsEditedAndSubmitted() throws Exception {
        final ExampleHost host = withForms();
        host.bedrock(ClientboundBedrockPackets.MODAL_FORM_REQUEST, form(5, "{\"type\":\"custom_form\",\"title\":\"Settings\",\"content\":[{\"type\":\"label\",\"text\":\"Hi\"},{\"type\":\"toggle\",\"text\":\"Fly\"},{\"type\":\"dropdown\",\"text\":\"Team\",\"options\":[\"Red\",\"Blue\"]}]}"));
        // A form of type custom_form goes to the custom channel instead.
        assertEquals(NativeFormMessage.CUSTOM_CHANNEL, host.sent().getFirst().channel());
        // Each accepted edit sends the scene again; a value that does not fit is dropped.
        host.java(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, click("viabedrock:form/5", tag -> {
            tag.putInt("index", 1);
            tag.putByte("value", (byte) 1);
        }));
        host.java(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, click("viabedrock:form/5", tag -> {
            tag.putInt("index", 2);
            tag.putInt("value", 7);
        }));
        // Only the toggle edit resends the scene. The dropdown has two options, so value 7 is
        // dropped.
        assertEquals(1, host.sent().size());
        host.java(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, click("viabedrock:form/5", tag -> tag.putString("command", "submit")));
        // The label answers null, the toggle answers the edited true and the untouched dropdown
        // answers 0.
        assertEquals("[null,true,0]", response(host.sent()));
    }

    @Test
    void answersForOtherFormsAndFormsThatCannotBeShown() throws Exception {
        final ExampleHost host = withForms();
        host.bedrock(ClientboundBedrockPackets.MODAL_FORM_REQUEST, form(6, "{\"type\":\"form\",\"title\":\"Menu\",\"content\":\"\",\"buttons\":[{\"text\":\"A\"}]}"));
        host.sent();
        // An answer for an unknown form id, and a button the scene does not show, answer nothing.
        host.java(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, click("viabedrock:form/9", tag -> tag.putInt("action", 0)));
        host.java(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, click("viabedrock:form/6", tag -> tag.putInt("action", 4)));
        // Form 9 was never requested, and form 6 has a single button, so action 4 does not match
        // any button.
        assertTrue(host.sent().isEmpty());
        host.java(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, click("viabedrock:form/6", tag -> tag.putInt("action", -1)));
        // Action -1 closes the form with cancel reason 0.
        assertEquals("cancel 0", response(host.sent()));
        // Answered forms are closed.
        host.java(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, click("viabedrock:form/6", tag -> tag.putInt("action", 0)));
        assertTrue(host.sent().isEmpty());

        // Without the companion mod the server is told the player is busy.
        final ExampleHost plain = new ExampleHost();
        plain.bedrock(ClientboundBedrockPackets.MODAL_FORM_REQUEST, form(7, "{\"type\":\"form\",\"title\":\"Menu\",\"content\":\"\",\"buttons\":[]}"));
        // A host that never registered the channel refuses the form with cancel reason 1.
        assertEquals("cancel 1", response(plain.sent()));
    }

}
