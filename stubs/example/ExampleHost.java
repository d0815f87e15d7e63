/*
 * Example host: plays the part of the host program's forms feature, which can't be had here.
 * Run as: mvn -B -q compile exec:java -Dexec.args="FORMS_FILE SMS_TEXT..."
 */
package example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.frontlinesms.data.domain.FrontlineMessage;
import net.frontlinesms.plugins.forms.FormsMessageHandler;
import net.frontlinesms.plugins.forms.FormsPluginController;
import net.frontlinesms.plugins.forms.data.FormHandlingException;
import net.frontlinesms.plugins.forms.data.domain.Form;
import net.frontlinesms.plugins.forms.data.domain.FormField;
import net.frontlinesms.plugins.forms.data.domain.FormFieldType;
import net.frontlinesms.plugins.forms.request.DataSubmissionRequest;
import net.frontlinesms.plugins.forms.request.FormsRequestDescription;
import net.frontlinesms.plugins.forms.request.NewFormRequest;
import net.frontlinesms.plugins.forms.request.SubmittedFormData;
import net.frontlinesms.plugins.forms.response.FormsResponseDescription;
import net.frontlinesms.plugins.forms.response.NewFormsResponse;
import net.frontlinesms.plugins.forms.response.SubmittedDataResponse;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.belsavik.frontlinesms.forms.NewBelsavikMessageFormsHandler;

public class ExampleHost {
	public static void main(String[] args) throws IOException {
		if(args.length < 1) {
			System.err.println("usage: FORMS_FILE SMS_TEXT...");
			System.exit(2);
		}
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);

		// One form a line: mobileId;name;TYPE=label;TYPE=label...
		final Map<Integer, Form> forms = new LinkedHashMap<Integer, Form>();
		for(String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			if(line.trim().length() == 0) continue;
			final String[] parts = line.split(";");
			final List<FormField> fields = new ArrayList<FormField>();
			for(int i = 2; i < parts.length; i++) {
				final String[] field = parts[i].split("=", 2);
				fields.add(new FormField(FormFieldType.valueOf(field[0]), field[1]));
			}
			final int mobileId = Integer.parseInt(parts[0]);
			forms.put(mobileId, new Form(mobileId, parts[1], fields));
		}

		final FormsMessageHandler handler = new NewBelsavikMessageFormsHandler();
		handler.init(new FormsPluginController(forms::get));

		for(int i = 1; i < args.length; i++) {
			final FormsRequestDescription request;
			try {
				request = handler.handleIncomingMessage(FrontlineMessage.createIncomingMessage(args[i]));
			} catch(FormHandlingException ex) {
				System.out.println("refused: " + ex.getMessage());
				continue;
			}
			final FormsResponseDescription response;
			if(request instanceof NewFormRequest) {
				final NewFormRequest newFormRequest = (NewFormRequest) request;
				System.out.println("new form request: port " + request.getSmsPort() + ", out-of-session SMS " + request.isOutOfSessionSmsSupported()
						+ ", known forms " + newFormRequest.getCurrentFormMobileIds());
				final List<Form> newForms = new ArrayList<Form>();
				for(Form form : forms.values()) {
					if(!newFormRequest.getCurrentFormMobileIds().contains(form.getFormMobileId())) newForms.add(form);
				}
				response = new NewFormsResponse(newForms);
			} else {
				System.out.println("data submission: port " + request.getSmsPort() + ", out-of-session SMS " + request.isOutOfSessionSmsSupported());
				// Sorted, so that the lines and the reply come in the same order each run.
				final List<SubmittedFormData> submitted = new ArrayList<SubmittedFormData>(((DataSubmissionRequest) request).getSubmittedData());
				submitted.sort(Comparator.comparingInt(SubmittedFormData::getFormMobileId).thenComparingInt(SubmittedFormData::getDataId));
				for(SubmittedFormData data : submitted) {
					System.out.println("form " + data.getFormMobileId() + " data " + data.getDataId() + ": " + data.getDataValues());
				}
				response = new SubmittedDataResponse(submitted);
			}
			for(FrontlineMessage reply : handler.handleOutgoingMessage(response)) {
				final StringBuilder hex = new StringBuilder();
				for(byte b : reply.getBinaryContent()) hex.append(String.format("%02x", b));
				System.out.println("reply: " + hex);
			}
		}
	}
}
