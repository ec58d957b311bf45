/*
 * Validates a PDF read from a piped stream against one or two veraPDF profiles chosen by an
 * integer conformance code, then reports the outcome to a log. The constructor fixes the profiles
 * through flavoursFor. call parses the stream once and runs one validator per profile, turning
 * each profile's failed assertions into sorted Violation objects held in a FlavourResult. validate
 * then reads the list through the inherited getResult, logs which profiles passed and failed, and
 * sets the flag read by isCompliant. The static available flag reports whether the veraPDF, JAXB
 * and activation classes loaded and the foundry started.
 */
package com.dallator.pdfreactor.validation;

import com.dallator.pdfreactor.util.StreamPipingTask;
import com.dallator.util.Log;
import com.dallator.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.flavours.PDFAFlavour;
import org.verapdf.pdfa.results.TestAssertion;
import org.verapdf.pdfa.results.ValidationResult;

public class PdfaValidationTask extends StreamPipingTask<List<FlavourResult>> {

	public static final boolean available;

	// Checks whether the optional validation libraries can be loaded
	static {
		boolean loaded = true;
		try {
			org.verapdf.pdfa.Foundries.class.getCanonicalName();
			org.verapdf.pdfa.PDFAParser.class.getCanonicalName();
			org.verapdf.pdfa.PDFAValidator.class.getCanonicalName();
			org.verapdf.pdfa.VeraGreenfieldFoundryProvider.class.getCanonicalName();
			org.verapdf.pdfa.results.TestAssertion.class.getCanonicalName();
			org.verapdf.pdfa.results.ValidationResult.class.getCanonicalName();
			javax.xml.bind.JAXBContext.newInstance(Integer.class);
			javax.activation.DataSource.class.getCanonicalName();

			// Initialising the foundry provider is part of the check, so a provider that loads but
			// throws on start also leaves available false.
			org.verapdf.pdfa.VeraGreenfieldFoundryProvider.initialise();
		} catch (LinkageError | Exception e) {
			loaded = false;
		}
		available = loaded;
	}

	private final PDFAFlavour[] flavours;

	private boolean compliant = false;

	public static boolean isSupported(int requestedFlavours) {
		return flavoursFor(requestedFlavours) != null;
	}

	/**
	 * Unknown codes return null, which isSupported reports as false. Codes 61 to 63 pair a PDF/A
	 * part with PDF/UA-1, so 62 gives PDF/A-2a and PDF/UA-1.
	 */
	private static PDFAFlavour[] flavoursFor(int conformance) {
		switch (conformance) {
			case 1 : return new PDFAFlavour[] { PDFAFlavour.PDFA_1_A };
			case 4 : return new PDFAFlavour[] { PDFAFlavour.PDFA_1_B };
			case 3 : return new PDFAFlavour[] { PDFAFlavour.PDFA_2_A };
			case 6 : return new PDFAFlavour[] { PDFAFlavour.PDFA_2_B };
			case 8 : return new PDFAFlavour[] { PDFAFlavour.PDFA_2_U };
			case 2 : return new PDFAFlavour[] { PDFAFlavour.PDFA_3_A };
			case 5 : return new PDFAFlavour[] { PDFAFlavour.PDFA_3_B };
			case 7 : return new PDFAFlavour[] { PDFAFlavour.PDFA_3_U };
			case 41 : return new PDFAFlavour[] { PDFAFlavour.PDFUA_1 };
			case 61 : return new PDFAFlavour[] { PDFAFlavour.PDFA_1_A, PDFAFlavour.PDFUA_1 };
			case 62 : return new PDFAFlavour[] { PDFAFlavour.PDFA_2_A, PDFAFlavour.PDFUA_1 };
			case 63 : return new PDFAFlavour[] { PDFAFlavour.PDFA_3_A, PDFAFlavour.PDFUA_1 };
		};
		return null;
	}

	public PdfaValidationTask(int requestedFlavours) {
		// An unsupported code leaves flavours null; validate then only warns, and the loop in call
		// throws, so call returns null.
		flavours = flavoursFor(requestedFlavours);
	}

	public void validate(Log log, @SuppressWarnings("unused") int requestedFlavours) {
		log.info("Validating document...");
		List<FlavourResult> results = getResult();
		if ((flavours == null) || (results == null)) {
			log.warning("Could not validate document");
			return;
		}

		int numFlavours = 0;
		List<String> validProfiles = new ArrayList<>();
		List<String> invalidProfiles = new ArrayList<>();
		for (FlavourResult result : results) {
			if (result.isCompliant()) {
				numFlavours++;
				validProfiles.add(result.getProfileName());
			} else {
				invalidProfiles.add(result.getProfileName());
				for (Violation violation : result.getViolations()) {
					log.fine(violation.toString());
				}
			}
		}
		// Every requested profile must pass: for code 61 with PDF/A-1a passing and PDF/UA-1
		// failing, 1 of 2 gives false. The early return above leaves compliant false.
		compliant = (numFlavours == flavours.length);

		if (validProfiles.size() > 0) {
			log.info("Document is compliant with " + String.join(" & ", validProfiles));
		}
		if (invalidProfiles.size() > 0) {
			log.warning("Document is not compliant with " + String.join(" & ", invalidProfiles));
		}
	}

	public boolean isCompliant() {
		return compliant;
	}

	@Override
	public List<FlavourResult> call() {
		try {
			List<FlavourResult> results = new ArrayList<>();
			// One parser is shared by the validators of all profiles.
			PDFAParser parser = Foundries.defaultInstance().createParser(getInputStream());
			for (PDFAFlavour flavour : flavours) {
				ValidationResult result = Foundries.defaultInstance().createValidator(flavour, false).validate(parser);
				Set<Violation> violations = null;
				if (!result.isCompliant()) {
					// The TreeSet orders violations by page, then rule, and drops one whose page
					// and rule match an earlier entry, even when its message differs.
					violations = new TreeSet<>();
					for (TestAssertion assertion : result.getTestAssertions()) {
						if (assertion.getStatus() == TestAssertion.Status.FAILED) {
							Violation violation = new Violation();
							violation.setRule(assertion.getRuleId().getClause());
							violation.setMessage(StringUtils.collapseSpaces(assertion.getMessage()));
							violation.setLocation(assertion.getLocation().getContext());
							violations.add(violation);
						}
					}
				}
				// Null violations mark the profile compliant; a failing result with no FAILED
				// assertions yields an empty array and still counts as non-compliant.
				results.add(
					new FlavourResult(
						result.getProfileDetails().getName(),
						(violations == null) ? null : violations.toArray(new Violation[violations.size()]))
					);
			}
			return results;
		} catch (Exception e) {
			return null;
		}
	}
}
