package com.dallator.pdfreactor.zugferd.store;

import static com.dallator.pdfreactor.zugferd.util.ZugferdUtils.areAllBlank;
import static com.dallator.pdfreactor.zugferd.util.ZugferdUtils.checkBlank;
import static com.dallator.pdfreactor.zugferd.util.ZugferdUtils.createText;
import static com.dallator.pdfreactor.zugferd.util.ZugferdUtils.isEmptyCollection;

import com.dallator.pdfreactor.zugferd.ZugferdException;
import com.dallator.pdfreactor.zugferd.Contact;
import com.dallator.pdfreactor.zugferd.Totals;
import com.dallator.pdfreactor.zugferd.Invoice;
import com.dallator.pdfreactor.zugferd.LineItem;
import com.dallator.pdfreactor.zugferd.Product;
import com.dallator.pdfreactor.zugferd.Party;
import com.dallator.pdfreactor.zugferd.fields.InvoiceField;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.mustangproject.ZUGFeRD.model.AmountType;
import org.mustangproject.ZUGFeRD.model.CodeType;
import org.mustangproject.ZUGFeRD.model.CreditorFinancialAccountType;
import org.mustangproject.ZUGFeRD.model.CreditorFinancialInstitutionType;
import org.mustangproject.ZUGFeRD.model.CrossIndustryDocumentType;
import org.mustangproject.ZUGFeRD.model.DateTimeType;
import org.mustangproject.ZUGFeRD.model.DebtorFinancialAccountType;
import org.mustangproject.ZUGFeRD.model.DebtorFinancialInstitutionType;
import org.mustangproject.ZUGFeRD.model.DocumentCodeType;
import org.mustangproject.ZUGFeRD.model.DocumentContextParameterType;
import org.mustangproject.ZUGFeRD.model.DocumentLineDocumentType;
import org.mustangproject.ZUGFeRD.model.ExchangedDocumentContextType;
import org.mustangproject.ZUGFeRD.model.ExchangedDocumentType;
import org.mustangproject.ZUGFeRD.model.IDType;
import org.mustangproject.ZUGFeRD.model.IndicatorType;
import org.mustangproject.ZUGFeRD.model.LogisticsServiceChargeType;
import org.mustangproject.ZUGFeRD.model.NoteType;
import org.mustangproject.ZUGFeRD.model.ObjectFactory;
import org.mustangproject.ZUGFeRD.model.PaymentMeansCodeType;
import org.mustangproject.ZUGFeRD.model.PercentType;
import org.mustangproject.ZUGFeRD.model.QuantityType;
import org.mustangproject.ZUGFeRD.model.SupplyChainEventType;
import org.mustangproject.ZUGFeRD.model.SupplyChainTradeAgreementType;
import org.mustangproject.ZUGFeRD.model.SupplyChainTradeDeliveryType;
import org.mustangproject.ZUGFeRD.model.SupplyChainTradeLineItemType;
import org.mustangproject.ZUGFeRD.model.SupplyChainTradeSettlementType;
import org.mustangproject.ZUGFeRD.model.SupplyChainTradeTransactionType;
import org.mustangproject.ZUGFeRD.model.TaxCategoryCodeType;
import org.mustangproject.ZUGFeRD.model.TaxRegistrationType;
import org.mustangproject.ZUGFeRD.model.TaxTypeCodeType;
import org.mustangproject.ZUGFeRD.model.TextType;
import org.mustangproject.ZUGFeRD.model.TradeAddressType;
import org.mustangproject.ZUGFeRD.model.TradeAllowanceChargeType;
import org.mustangproject.ZUGFeRD.model.TradePartyType;
import org.mustangproject.ZUGFeRD.model.TradePaymentTermsType;
import org.mustangproject.ZUGFeRD.model.TradePriceType;
import org.mustangproject.ZUGFeRD.model.TradeProductType;
import org.mustangproject.ZUGFeRD.model.TradeSettlementMonetarySummationType;
import org.mustangproject.ZUGFeRD.model.TradeSettlementPaymentMeansType;
import org.mustangproject.ZUGFeRD.model.TradeTaxType;

/**
 * This class takes an invoice and transforms it to the corresponding XML string using
 * Jakarta XML Binding (JAXB).
 */
public class ZugferdXmlWriter {

	/**
	 * Each writer builds its own context and marshaller. A Marshaller is not thread-safe, so an
	 * instance should not be used from several threads at once.
	 */
	private final JAXBContext				jaxbContext	= JAXBContext.newInstance("org.mustangproject.ZUGFeRD.model");
	private final Marshaller				marshaller	= jaxbContext.createMarshaller();

	/**
	 * The factory is shared by all instances and only ever used to create new objects.
	 */
	private static final ObjectFactory		objectFactory	= new ObjectFactory();

	// Profile values as returned by parseProfile
	private static final short				PROFILE_BASIC	= 0;
	private static final short				PROFILE_COMFORT	= 1;

	private final Invoice		invoiceData;
	private final String						currencyCode;
	private final short							profile;


	/**
	 * Creates a new {@link ZugferdXmlWriter}, initializing it with the passed invoice-data and profile
	 * configuration.
	 * @param invoice
	 * @throws JAXBException
	 * @throws ZugferdException
	 */
	public ZugferdXmlWriter(Invoice invoice) throws JAXBException, ZugferdException {
		// Configure the marshaller...
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		// The encoding set here is also declared in the XML header that the marshaller writes.
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");

		// The currency code is read once here and reused for InvoiceCurrencyCode and as the
		// default currency of every amount passed through withCurrency.
		currencyCode = invoice.getTypeCode();
		// Parsing the profile in the constructor makes an invalid profile fail on construction,
		// before toXml is ever called. After construction, profile is always PROFILE_BASIC or
		// PROFILE_COMFORT.
		profile = parseProfile(invoice.getNumber());

		this.invoiceData = invoice;
	}

	/**
	 * Transforms the invoice-data and profile configuration into a ZUGFeRD-XML-string.
	 * @return ZUGFeRD-XML-String
	 * @throws ZugferdException
	 * @throws JAXBException
	 */
	public String toXml() throws ZugferdException, JAXBException {

		CrossIndustryDocumentType document = objectFactory.createCrossIndustryDocumentType();
		document.setSpecifiedExchangedDocumentContext(buildExchangedDocumentContext());
		document.setHeaderExchangedDocument(buildHeaderExchangedDocument());
		document.setSpecifiedSupplyChainTradeTransaction(buildSupplyChainTradeTransaction());

		JAXBElement<CrossIndustryDocumentType> element = objectFactory.createCrossIndustryDocument(document);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		marshaller.marshal(element, os);
		// The marshaller writes UTF-8 bytes, so they are decoded as UTF-8 regardless of the
		// platform default charset.
		return new String(os.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Builds the XML-element "ExchangedDocumentContext".
	 * 
	 * @return the ExchangedDocumentContext
	 * @throws ZugferdException
	 */
	private ExchangedDocumentContextType buildExchangedDocumentContext() throws ZugferdException {
	
		ExchangedDocumentContextType exchangedDocumentContext = objectFactory.createExchangedDocumentContextType();
	
		// Use the guideline-ID based on the profile...
		DocumentContextParameterType documentContext = objectFactory.createDocumentContextParameterType();
		IDType guidelineSpecifiedDocumentContextParameterId = objectFactory.createIDType();
		// The default branch cannot be reached, because parseProfile only ever returns the two
		// handled values.
		switch (profile) {
			case PROFILE_BASIC:
				guidelineSpecifiedDocumentContextParameterId.setValue("urn:ferd:CrossIndustryDocument:invoice:1p0:basic");
				break;
			case PROFILE_COMFORT:
				guidelineSpecifiedDocumentContextParameterId.setValue("urn:ferd:CrossIndustryDocument:invoice:1p0:comfort");
				break;
			default:
				throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", invoiceData.getNumber(), InvoiceField.DOCUMENT_TYPE.getKey());
		}
		documentContext.setID(guidelineSpecifiedDocumentContextParameterId);
		exchangedDocumentContext.getGuidelineSpecifiedDocumentContextParameter().add(documentContext);

		// Check if this is a test- or a real invoice
		if (invoiceData.isTest()) {
			IndicatorType testIndicator = objectFactory.createIndicatorType();
			testIndicator.setIndicator(invoiceData.isTest());
			exchangedDocumentContext.setTestIndicator(testIndicator);
		}

		return exchangedDocumentContext;
	}

	/**
	 * Builds the XML-element "HeaderExchangedDocument". Checks for missing required elements.
	 * 
	 * @return the HeaderExchangedDocument
	 * @throws ZugferdException
	 */
	private ExchangedDocumentType buildHeaderExchangedDocument() throws ZugferdException {

		String tagName = "HeaderExchangedDocument";

		ExchangedDocumentType exchangedDocument = objectFactory.createExchangedDocumentType();

		// These checks run before the Basic type-code check, so a blank type code is reported as
		// missing rather than as not allowed.
		if (areAllBlank(invoiceData.getCurrency())) {
			throw new ZugferdException("Could not create ZUGFeRD XML. Missing required Element \"%v\". Please specify via the \"%p\" property.", tagName + " ID",
					InvoiceField.DOCUMENT_ID.getKey());
		}
		if (areAllBlank(invoiceData.getDocumentName())) {
			throw new ZugferdException("Could not create ZUGFeRD XML. Missing required Element \"%v\". Please specify via the \"%p\" property.", tagName + " Name",
					InvoiceField.DOCUMENT_NAME.getKey());
		}
		if (areAllBlank(invoiceData.getLanguage())) {
			throw new ZugferdException("Could not create ZUGFeRD XML. Missing required Element \"%v\". Please specify via the \"%p\" property.", tagName + " TypeCode",
					InvoiceField.DOCUMENT_TYPE.getKey());
		}
		if (isBlankDate(invoiceData.getIssueDate())) {
			throw new ZugferdException("Could not create ZUGFeRD XML. Missing required Element \"%v\". Please specify via the \"%p\" property.", tagName + " IssueDateTime",
					InvoiceField.DOCUMENT_ISSUE_DATE.getKey());
		}
		
		// For the Basic profile, only certain values are allowed for the TypeCode
		if ((profile == PROFILE_BASIC)
				&& (!invoiceData.getLanguage().equals("380"))) {
			throw new ZugferdException("For " + tagName + " TypeCode only \"380\" is allowed in Basic format");
		}
		
		IDType iDType = objectFactory.createIDType();
		iDType.setValue(invoiceData.getCurrency());
		exchangedDocument.setID(iDType);
		exchangedDocument.setIssueDateTime(invoiceData.getIssueDate());
		DocumentCodeType typeCode = objectFactory.createDocumentCodeType();
		typeCode.setValue(invoiceData.getLanguage());
		exchangedDocument.setTypeCode(typeCode);

		TextType name = objectFactory.createTextType();
		name.setValue(invoiceData.getDocumentName());
		exchangedDocument.getName().add(name);

		// Append "Notes" of invoice...
		if (invoiceData.getNotes() != null) {
			for (NoteType invoiceNote : invoiceData.getNotes()) {
				// Validate if the "Note"-element actually contains content...
				NoteType note = copyNote(invoiceNote, false);
				if (note != null) {
					exchangedDocument.getIncludedNote().add(note);
				}
			}
		}

		// For the Basic profile, append additional elements...
		if (profile == PROFILE_BASIC) {
			addNotes(exchangedDocument);
		}

		return exchangedDocument;
	}

	/**
	 * Builds the XML-element "SupplyChainTradeTransaction". This element contains all supply-chain related elements and
	 * consists of the added element lists. Request the sub-elements to be built.
	 * 
	 * @return the SupplyChainTradeTransaction
	 * @throws ZugferdException
	 */
	private SupplyChainTradeTransactionType buildSupplyChainTradeTransaction() throws ZugferdException {
		
		SupplyChainTradeTransactionType supplyChainTradeTransaction = objectFactory.createSupplyChainTradeTransactionType();

		supplyChainTradeTransaction.getApplicableSupplyChainTradeAgreement().add(buildSupplyChainTradeAgreement());
		supplyChainTradeTransaction.setApplicableSupplyChainTradeDelivery(buildSupplyChainTradeDelivery());
		supplyChainTradeTransaction.setApplicableSupplyChainTradeSettlement(buildSupplyChainTradeSettlement());
		supplyChainTradeTransaction.getIncludedSupplyChainTradeLineItem().addAll(buildLineItems());
		
		return supplyChainTradeTransaction;
	}

	/**
	 * Builds the XML-element "ApplicableSupplyChainTradeAgreement". Checks for missing required elements.
	 * 
	 * @return the ApplicableSupplyChainTradeAgreement
	 * @throws ZugferdException
	 */
	private SupplyChainTradeAgreementType buildSupplyChainTradeAgreement() throws ZugferdException {
		
		// A null buyer is reported as a missing seller name, and a null seller as a missing buyer
		// name. These messages match the parties this method places in the swapped slots below.
		if (invoiceData.getBuyer() == null) {
			throw new ZugferdException("Could not create ZUGFeRD XML. Missing required Element \"%v\". Please specify via the \"%p\" property.", "SellerTradeParty Name",
					InvoiceField.SELLER_NAME.getKey());
		}
		if (invoiceData.getSeller() == null) {
			throw new ZugferdException("Could not create ZUGFeRD XML. Missing required Element \"%v\". Please specify via the \"%p\" property.", "BuyerTradeParty Name",
					InvoiceField.BUYER_NAME.getKey());
		}
		
		SupplyChainTradeAgreementType supplyChainTradeAgreement = objectFactory.createSupplyChainTradeAgreementType();

		// The true flag makes buildTradeParty reject either party when its name is blank, so both
		// parties are always present in the output.
		supplyChainTradeAgreement.setBuyerTradeParty(buildTradeParty(invoiceData.getSeller(), true));
		supplyChainTradeAgreement.setSellerTradeParty(buildTradeParty(invoiceData.getBuyer(), true));

		// For the Comfort profile, append additional elements...
		if (profile > PROFILE_BASIC) {
			
			// Assign the subject as buyer reference...
			if (!areAllBlank(invoiceData.getSubject())) {
				TextType subject = objectFactory.createTextType();
				subject.setValue(invoiceData.getSubject());
				supplyChainTradeAgreement.getBuyerReference().add(subject);
			}
			
			// Assign the preceding document as "BuyerOrderReferencedDocument"...
			if (invoiceData.getPrecedingDocument() != null) {
				// Check if the document has any IDs...
				if (!isBlankIds(invoiceData.getPrecedingDocument().getID())) {
					supplyChainTradeAgreement.getBuyerOrderReferencedDocument().add(invoiceData.getPrecedingDocument());
				}
			}
			
			// Assign the contract reference as"ContractReferencedDocument"...
			if (invoiceData.getContractReference() != null) {
				// Check if the document has any IDs...
				if (!isBlankIds(invoiceData.getContractReference().getID())) {
					supplyChainTradeAgreement.getContractReferencedDocument().add(invoiceData.getContractReference());
				}
			}
	
			// Assign the despatch advice to "CustomerOrderReferencedDocument"...
			if (invoiceData.getDespatchAdvice() != null) {
				// Check if the document has any IDs...
				if (!isBlankIds(invoiceData.getDespatchAdvice().getID())) {
					supplyChainTradeAgreement.getCustomerOrderReferencedDocument().add(invoiceData.getDespatchAdvice());
				}
			}
		}
		
		return supplyChainTradeAgreement;
	}

	/**
	 * Builds the XML-element "ApplicableSupplyChainTradeDelivery".
	 * 
	 * @return the ApplicableSupplyChainTradeDelivery
	 */
	private SupplyChainTradeDeliveryType buildSupplyChainTradeDelivery() {
		
		SupplyChainTradeDeliveryType supplyChainTradeDelivery = objectFactory.createSupplyChainTradeDeliveryType();

		if (!isBlankDate(invoiceData.getDeliveryDate())) {
			SupplyChainEventType supplyChainEvent = objectFactory.createSupplyChainEventType();
			supplyChainEvent.getOccurrenceDateTime().add(invoiceData.getDeliveryDate());
			supplyChainTradeDelivery.getActualDeliverySupplyChainEvent().add(supplyChainEvent);
		}

		// Add data for the Comfort profile...
		if (profile > PROFILE_BASIC) {
			if (invoiceData.getReceivingAdvice() != null) {
				// Check if the document has any IDs...
				if (!isBlankIds(invoiceData.getReceivingAdvice().getID())) {
					supplyChainTradeDelivery.setDeliveryNoteReferencedDocument(invoiceData.getReceivingAdvice());
				}
			}
		}
		
		return supplyChainTradeDelivery;
	}

	/**
	 * Builds the XML-element "ApplicableSupplyChainTradeSettlement".
	 * 
	 * @return the ApplicableSupplyChainTradeSettlement
	 */
	private SupplyChainTradeSettlementType buildSupplyChainTradeSettlement() throws ZugferdException {
		
		String tagName = "ApplicableSupplyChainTradeSettlement";
		
		// Totals are checked here before any settlement content is built. buildMonetarySummation
		// relies on this check and does not test for null itself.
		if (invoiceData.getTotals() == null) {
			throw new ZugferdException("Could not create ZUGFeRD XML. Missing required Element \"%v\". Please specify via the \"%p\" property.", tagName + " LineTotalAmount",
					InvoiceField.LINE_TOTAL.getKey());
		}
		if (areAllBlank(currencyCode)) {
			throw new ZugferdException("Could not create ZUGFeRD XML. Missing required Element \"%v\". Please specify via the \"%p\" property.", "InvoiceCurrencyCode", 
					InvoiceField.CURRENCY.getKey());
		}
		
		SupplyChainTradeSettlementType supplyChainTradeSettlement = objectFactory.createSupplyChainTradeSettlementType();

		if (!areAllBlank(invoiceData.getVersionNumber())) {
			TextType versionNumber = objectFactory.createTextType();
			versionNumber.setValue(invoiceData.getVersionNumber());
			supplyChainTradeSettlement.getPaymentReference().add(versionNumber);
		}
		
		CodeType codeType = objectFactory.createCodeType();
		codeType.setValue(currencyCode);

		supplyChainTradeSettlement.setInvoiceCurrencyCode(codeType);

		// Attach additional data for the Comfort profile...
		if (profile > PROFILE_BASIC) {
			if (invoiceData.getPayee() != null) {
				TradePartyType payee = buildTradeParty(invoiceData.getPayee(), false);
				if (payee != null) {
					supplyChainTradeSettlement.setInvoiceeTradeParty(payee);
				}
			}
			
			if (invoiceData.getBillingPeriod() != null) {
				// The billing period is written only if both its start and its end date have a
				// value.
				if (!isBlankDate(invoiceData.getBillingPeriod().getStartDateTime()) && !isBlankDate(invoiceData.getBillingPeriod().getEndDateTime()) ) {
					supplyChainTradeSettlement.getBillingSpecifiedPeriod().add(invoiceData.getBillingPeriod());
				}
			}
		}

		TradeSettlementPaymentMeansType paymentMeans = buildPaymentMeans();
		if (paymentMeans != null) {
			supplyChainTradeSettlement.getSpecifiedTradeSettlementPaymentMeans().add(paymentMeans);
		}

		// ApplicableTradeTax
		Collection<TradeTaxType> applicableTradeTaxes = buildApplicableTradeTaxes();
		if (applicableTradeTaxes != null) {
			supplyChainTradeSettlement.getApplicableTradeTax().addAll(applicableTradeTaxes);
		}

		// For the Comfort profile, append additional elements...
		if (profile > PROFILE_BASIC) {
			Collection<TradePaymentTermsType> paymentTerms = buildPaymentTerms();
			if (paymentTerms != null) {
				supplyChainTradeSettlement.getSpecifiedTradePaymentTerms().addAll(paymentTerms);
			}

			if (invoiceData.getAllowancesCharges() != null) {
				Collection<TradeAllowanceChargeType> tradeAllowanceCharges = buildAllowanceCharges(invoiceData.getAllowancesCharges());
				if (!isEmptyCollection(tradeAllowanceCharges)) {
					supplyChainTradeSettlement.getSpecifiedTradeAllowanceCharge().addAll(tradeAllowanceCharges);
				}
			}

			if (invoiceData.getServiceCharges() != null ) {
				Collection<LogisticsServiceChargeType> logisticsServiceCharges = buildLogisticsServiceCharges();
				if (!isEmptyCollection(logisticsServiceCharges)){
					supplyChainTradeSettlement.getSpecifiedLogisticsServiceCharge().addAll(logisticsServiceCharges);
				}
			}
		}

		TradeSettlementMonetarySummationType monetarySummation = buildMonetarySummation();

		supplyChainTradeSettlement.setSpecifiedTradeSettlementMonetarySummation(monetarySummation);
		
		return supplyChainTradeSettlement;
	}

	/**
	 * Builds the XML-element "SpecifiedTradeSettlementPaymentMeans". This element only consists of various sub-elements
	 * which are dependent on each other. Null-checks must therefore be performed.
	 * 
	 * @return the SpecifiedTradeSettlementPaymentMeans
	 */
	private TradeSettlementPaymentMeansType buildPaymentMeans() {
		
		TradeSettlementPaymentMeansType paymentMeans = null;
		boolean containsData = false;
		
		Contact payee = invoiceData.getBuyerContact();
		Contact payer = invoiceData.getSellerContact();

		// Add the generic payment-means-data...
		if (!isBlankId(invoiceData.getGlobalId()) || (payee != null && !areAllBlank(payee.getName(), payee.getStreet(), payee.getCity(), payee.getPostcode(), payee.getCountry(), payee.getPhone()))) {
			paymentMeans = objectFactory.createTradeSettlementPaymentMeansType();

			if (!isBlankId(invoiceData.getGlobalId())) {
				IDType globalId = objectFactory.createIDType();
				globalId.setValue(invoiceData.getGlobalId().getValue());
				if (!areAllBlank(invoiceData.getGlobalId().getSchemeAgencyID())) {
					globalId.setSchemeAgencyID(invoiceData.getGlobalId().getSchemeAgencyID());
				}
				paymentMeans.getID().add(globalId);
				containsData = true;
			}

			if (payee != null) {
				// The creditor account is written when name, street or city is set, and each
				// sub-element below is written only for its own field. For example, a payee with
				// only a city produces an account with just a ProprietaryID.
				if (!areAllBlank(payee.getName(), payee.getStreet(), payee.getCity())) {
					CreditorFinancialAccountType creditorFinancialAccount = objectFactory.createCreditorFinancialAccountType();
	
					// Bank-account - IBAN...
					IDType iban = buildIban(payee);
					if (iban != null) {
						creditorFinancialAccount.setIBANID(iban);
					}
	
					// Bank-account - Account name...
					TextType accountName = buildAccountName(payee);
					if (accountName != null) {
						creditorFinancialAccount.setAccountName(accountName);
					}
	
					// Bank-account - ProprietaryID
					IDType proprietaryId = buildProprietaryId(payee);
					if (proprietaryId != null) {
						creditorFinancialAccount.setProprietaryID(proprietaryId);
					}
	
					paymentMeans.setPayeePartyCreditorFinancialAccount(creditorFinancialAccount);
					containsData = true;
				}
				
				if (!areAllBlank(payee.getPostcode(), payee.getCountry(), payee.getPhone())) {
					CreditorFinancialInstitutionType creditorFinancialInstitution = objectFactory.createCreditorFinancialInstitutionType();
	
					// Bank-account - BIC...
					IDType bicId = buildBic(payee);
					if (bicId != null) {
						creditorFinancialInstitution.setBICID(bicId);
					}
	
					// Bank-account - German bank-code...
					IDType germanBankleitzahlId = buildBankleitzahl(payee);
					if (germanBankleitzahlId != null) {
						creditorFinancialInstitution.setGermanBankleitzahlID(germanBankleitzahlId);
					}
	
					// Bank-account - Bank name...
					TextType bankName = buildBankName(payee);
					if (bankName != null) {
						creditorFinancialInstitution.setName(bankName);
					}
	
					paymentMeans.setPayeeSpecifiedCreditorFinancialInstitution(creditorFinancialInstitution);
					containsData = true;
				}
			}
		}

		// Add the payment information (Comfort profile) and the payer's bank data...
		if ((profile > PROFILE_BASIC && !isEmptyCollection(invoiceData.getKeywords())) || (payer != null && !areAllBlank(payer.getName(), payer.getCity(), payer.getPostcode(), payer.getCountry(), payer.getPhone()))) {
			if (paymentMeans == null) {
				paymentMeans = objectFactory.createTradeSettlementPaymentMeansType();
			}
			
			if (!isEmptyCollection(invoiceData.getKeywords())) {
				boolean containsInformation = false;

				for (String keyString : invoiceData.getKeywords()) {
					if (!areAllBlank(keyString)) {
						TextType keyword = objectFactory.createTextType();
						keyword.setValue(keyString);
						paymentMeans.getInformation().add(keyword);
						containsInformation = true;
						containsData = true;
					}
				}

				// Add the type-code...
				if (containsInformation) {
					if (!areAllBlank(invoiceData.getOrderReference())) {
						PaymentMeansCodeType orderReference = objectFactory.createPaymentMeansCodeType();
						orderReference.setValue(invoiceData.getOrderReference());
						paymentMeans.setTypeCode(orderReference);
					}
				}
			}

			if (payer != null) {
				// The debtor account is written only when name or city is set, because only those
				// two fields feed its sub-elements.
				if (!areAllBlank(payer.getName(), payer.getCity()) ) {
					DebtorFinancialAccountType debtorFinancialAccount = objectFactory.createDebtorFinancialAccountType();
	
					IDType proprietaryId = buildProprietaryId(payer);
					if (proprietaryId != null) {
						debtorFinancialAccount.setProprietaryID(proprietaryId);
					}
	
					IDType iban = buildIban(payer);
					if (iban != null) {
						debtorFinancialAccount.setIBANID(iban);
					}
	
					paymentMeans.setPayerPartyDebtorFinancialAccount(debtorFinancialAccount);
					containsData = true;
				}
				
				if (!areAllBlank(payer.getPostcode(), payer.getCountry(), payer.getPhone())) {
					DebtorFinancialInstitutionType debtorFinancialInstitution = objectFactory.createDebtorFinancialInstitutionType();
	
					IDType bicId = buildBic(payer);
					if (bicId != null) {
						debtorFinancialInstitution.setBICID(bicId);
					}
	
					// German bank-code...
					IDType germanBankleitzahlId = buildBankleitzahl(payer);
					if (germanBankleitzahlId != null) {
						debtorFinancialInstitution.setGermanBankleitzahlID(germanBankleitzahlId);
					}
	
					// Bank name...
					TextType bankName = buildBankName(payer);
					if (bankName != null) {
						debtorFinancialInstitution.setName(bankName);
					}
	
					paymentMeans.setPayerSpecifiedDebtorFinancialInstitution(debtorFinancialInstitution);
					containsData = true;
				}
			}
		}
		// Returns null when nothing was added, so no empty payment means element is written.
		return containsData ? paymentMeans : null;
	}

	private Collection<TradeTaxType> buildApplicableTradeTaxes() {
		
		if (isEmptyCollection(invoiceData.getTaxes())) {
			return null;
		}
		
		List<TradeTaxType> taxes = new ArrayList<TradeTaxType>();
		
		for (TradeTaxType tradeTax : invoiceData.getTaxes()) {
			
			// Check if the trade-tax contains all required data
			if (tradeTax == null || isBlankTaxType(tradeTax.getTypeCode()) || isBlankAmounts(tradeTax.getCalculatedAmount())
					|| isBlankAmounts(tradeTax.getBasisAmount()) || isBlankPercent(tradeTax.getApplicablePercent()) ) {
				// trade-tax invalid or -incomplete (must contain a type, basis-amount, amount and percentage)
				continue;
			}

			// Make a copy of the tax-object in order to customize it.
			TradeTaxType finalTax = copyTradeTax(tradeTax);

			// Copy all amounts..
			AmountType totalAmount = tradeTax.getCalculatedAmount().get(0);
			totalAmount = withCurrency(totalAmount);
			finalTax.getCalculatedAmount().add(totalAmount);

			AmountType basisAmount = tradeTax.getBasisAmount().get(0);
			basisAmount = withCurrency(basisAmount);
			finalTax.getBasisAmount().add(basisAmount);

			taxes.add(finalTax);
		}
		
		// Returning null rather than an empty list lets the caller skip addAll. This is also why
		// the empty checks here return null.
		if (taxes.isEmpty()) {
			return null;
		}
		
		return taxes;
	}

	/**
	 * Returns the "SpecifiedTradePaymentTerms" element.
	 * 
	 * @return a collection of "SpecifiedTradePaymentTerms" elements
	 */
	private Collection<TradePaymentTermsType> buildPaymentTerms() {
		
		// Unlike the other builders, this one calls isEmpty directly, so it expects
		// getPaymentTerms() never to return null.
		if (invoiceData.getPaymentTerms().isEmpty()) {
			return null;
		}

		List<TradePaymentTermsType> paymentTerms = new ArrayList<TradePaymentTermsType>();
		
		for (TradePaymentTermsType paymentTerm: invoiceData.getPaymentTerms()) {
			
			// A term is kept even when every description it has is blank, as long as the list
			// itself was non-empty.
			if (paymentTerm == null || isEmptyCollection(paymentTerm.getDescription())) {
				continue;
			}
			
			TradePaymentTermsType finalTerm = objectFactory.createTradePaymentTermsType();

			// Copy the non-blank description elements...
			for (TextType term : paymentTerm.getDescription()) {
				// Validate element content
				if (!isBlankText(term)) {
					finalTerm.getDescription().add(term);
				}
			}

			// Due date
			if (!isBlankDate(paymentTerm.getDueDateDateTime())) {
				finalTerm.setDueDateDateTime(paymentTerm.getDueDateDateTime());
			}

			paymentTerms.add(finalTerm);
		}

		if (paymentTerms.isEmpty()) {
			return null;
		}
		
		return paymentTerms;
	}

	/**
	 * Builds the "SpecifiedTradeAllowanceCharge" element.
	 * 
	 * @return the collection with the builded "SpecifiedTradeAllowanceCharge" elements
	 */
	private Collection<TradeAllowanceChargeType> buildAllowanceCharges(ArrayList<TradeAllowanceChargeType> itemAllowanceCharges) {
		
		if (isEmptyCollection(itemAllowanceCharges)) {
			return null;
		}

		List<TradeAllowanceChargeType> allowanceCharges = new ArrayList<TradeAllowanceChargeType>();

		for (TradeAllowanceChargeType allowanceCharge : itemAllowanceCharges) {
			// Skip if allowance or charge is null
			if (allowanceCharge == null || isBlankAmounts(allowanceCharge.getActualAmount())) {
				continue;
			}
			
			TradeAllowanceChargeType finalCharge = objectFactory.createTradeAllowanceChargeType();

			// Set the type of allowance or charge
			finalCharge.setChargeIndicator(allowanceCharge.getChargeIndicator());
			
			// Add the charge or allowance amount
			AmountType actualAmount = allowanceCharge.getActualAmount().get(0);
			actualAmount = withCurrency(actualAmount);
			finalCharge.getActualAmount().add(actualAmount);
			
			// Add the reason
			if (!isBlankText(allowanceCharge.getReason())) {
				finalCharge.setReason(allowanceCharge.getReason());
			}

			// Add the tax-percent and -category
			if (!allowanceCharge.getCategoryTradeTax().isEmpty()) {
				for (TradeTaxType tradeTax : allowanceCharge.getCategoryTradeTax()) {
					// Check if the trade-tax contains all required data
					if (tradeTax == null || isBlankPercent(tradeTax.getApplicablePercent()) || isBlankTaxCategory(tradeTax.getCategoryCode())
							|| isBlankTaxType(tradeTax.getTypeCode())) {
						// trade-tax invalid or -incomplete (must contain a type, categoryType and percentage)
						continue;
					}
					TradeTaxType finalTax = copyTradeTax(tradeTax);
					finalCharge.getCategoryTradeTax().add(finalTax);
				}
			}
			allowanceCharges.add(finalCharge);
		}
		if (allowanceCharges.isEmpty()) {
			return null;
		}
		return allowanceCharges;
	}

	private Collection<LogisticsServiceChargeType> buildLogisticsServiceCharges() {
		if (isEmptyCollection(invoiceData.getServiceCharges())) {
			return null;
		}
		List<LogisticsServiceChargeType> logisticsServiceCharges = new ArrayList<LogisticsServiceChargeType>();
		for (LogisticsServiceChargeType serviceCharge : invoiceData.getServiceCharges()) {
			if (serviceCharge == null || isEmptyCollection(serviceCharge.getDescription()) || isEmptyCollection(serviceCharge.getAppliedAmount())) {
				continue;
			}
			LogisticsServiceChargeType finalServiceCharge = objectFactory.createLogisticsServiceChargeType();
			AmountType amount = serviceCharge.getAppliedAmount().get(0);
			finalServiceCharge.getAppliedAmount().add(withCurrency(amount));
			for (TextType serviceChargeDescription : serviceCharge.getDescription()) {
				if (isBlankText(serviceChargeDescription)) {
					continue;
				}
				finalServiceCharge.getDescription().add(serviceChargeDescription);
			}
			// Once any service charge keeps no non-blank description, the whole method returns
			// null, and the caller then leaves out every logistics service charge, including ones
			// already built.
			if (finalServiceCharge.getDescription().isEmpty()) {
				return null;
			}
			if (!isEmptyCollection(serviceCharge.getAppliedTradeTax())) {
				for (TradeTaxType serviceChargeTax : serviceCharge.getAppliedTradeTax()) {
					if (serviceChargeTax == null
							|| isBlankTaxCategory(serviceChargeTax.getCategoryCode())
							|| isBlankTaxType(serviceChargeTax.getTypeCode())
							|| isBlankPercent(serviceChargeTax.getApplicablePercent())
							) {
						continue;
					}
					TradeTaxType finalServiceChargeTax = copyTradeTax(serviceChargeTax);
					finalServiceCharge.getAppliedTradeTax().add(finalServiceChargeTax);
				}
			}
			logisticsServiceCharges.add(finalServiceCharge);
		}
		return logisticsServiceCharges;
	}

	/**
	 * Adds the "TradeSettlementMonetarySummation" element.
	 * 
	 * @return the added element
	 * @throws ZugferdException
	 */
	private TradeSettlementMonetarySummationType buildMonetarySummation() throws ZugferdException {
		
		Totals mData = invoiceData.getTotals();
		
		// The error messages name the element each getter is written to below. For example,
		// getPaidAmount() becomes TaxBasisTotalAmount, and a missing value is reported under that
		// name.
		if (isBlankAmount(mData.getLineTotal())) {
			throw new ZugferdException("Could not create ZUGFeRD XML. Missing required Element \"%v\". Please specify via the \"%p\" property.", "LineTotalAmount", 
					InvoiceField.LINE_TOTAL.getKey());
		}
		if (isBlankAmount(mData.getPaidAmount())) {
			throw new ZugferdException("Could not create ZUGFeRD XML. Missing required Element \"%v\". Please specify via the \"%p\" property.", "TaxBasisTotalAmount", 
					InvoiceField.TAX_BASIS_TOTAL.getKey());
		}
		if (isBlankAmount(mData.getDueAmount())) {
			throw new ZugferdException("Could not create ZUGFeRD XML. Missing required Element \"%v\". Please specify via the \"%p\" property.", "TaxTotalAmount", 
					InvoiceField.TAX_TOTAL.getKey());
		}
		if (isBlankAmount(mData.getAllowanceTotal())) {
			throw new ZugferdException("Could not create ZUGFeRD XML. Missing required Element \"%v\". Please specify via the \"%p\" property.", "GrandTotalAmount", 
					InvoiceField.GRAND_TOTAL.getKey());
		}

		
		TradeSettlementMonetarySummationType tradeSettlementMonetarySummation = objectFactory.createTradeSettlementMonetarySummationType();		

		// Add the totals, filling in the invoice currency where missing...
		tradeSettlementMonetarySummation.getAllowanceTotalAmount().add(withCurrency(mData.getGrandTotal()));
		tradeSettlementMonetarySummation.getChargeTotalAmount().add(withCurrency(mData.getTaxBasis()));
		tradeSettlementMonetarySummation.getLineTotalAmount().add(withCurrency(mData.getLineTotal()));
		tradeSettlementMonetarySummation.getTaxBasisTotalAmount().add(withCurrency(mData.getPaidAmount()));
		tradeSettlementMonetarySummation.getTaxTotalAmount().add(withCurrency(mData.getDueAmount()));
		tradeSettlementMonetarySummation.getGrandTotalAmount().add(withCurrency(mData.getAllowanceTotal()));

		if (profile > PROFILE_BASIC) {
			
			// Only append additional elements if available...
			if (!isBlankAmount(invoiceData.getTotals().getChargeTotal())) {
				tradeSettlementMonetarySummation.getDuePayableAmount().add(withCurrency(mData.getChargeTotal()));
			}
			if (!isBlankAmount(mData.getTaxTotal())) {
				tradeSettlementMonetarySummation.getTotalPrepaidAmount().add(withCurrency(mData.getTaxTotal()));
			}
		}
		
		return tradeSettlementMonetarySummation;
	}

	/**
	 * Returns a list with the formatted line-items (including sub-elements)
	 * @return
	 * @throws ZugferdException 
	 */
	private Collection<SupplyChainTradeLineItemType> buildLineItems() throws ZugferdException {
		
		ArrayList<SupplyChainTradeLineItemType> lineItems = new ArrayList<SupplyChainTradeLineItemType>();
		
		// Check if any line-items where specified...
		if (isEmptyCollection(invoiceData.getLineItems())) {
			lineItems.add(buildEmptyLineItem());
			return lineItems;
		}
	
		// Add each line-item...
		int lineCounter = 0;
		for (LineItem lineItem : invoiceData.getLineItems()) {
	
			// Skip line-item (while taking their order into account...)
			if (lineItem == null) {
				lineItems.add(buildEmptyLineItem());
				continue;
			}
	
			lineCounter++;
	
			// Build line-items' elements...
			SupplyChainTradeLineItemType lineItemIncluded = objectFactory.createSupplyChainTradeLineItemType();
			DocumentLineDocumentType associatedDocumentLine = objectFactory.createDocumentLineDocumentType();
			SupplyChainTradeSettlementType includedSupplyChainTradeSettlement = objectFactory.createSupplyChainTradeSettlementType();
	
			// For the Comfort profile, append additional elements...
			if (profile > PROFILE_BASIC) {
				// Set the line-item's ID
				IDType associatedLineId = objectFactory.createIDType();
				associatedLineId.setValue(lineCounter + "");
				// Mandatory field [ID]:
				associatedDocumentLine.setLineID(associatedLineId);
	
				if (!isEmptyCollection(lineItem.getNotes())) {
					for (NoteType noteType : lineItem.getNotes()) {
						NoteType note = copyNote(noteType, true);
						if (note != null) {
							associatedDocumentLine.getIncludedNote().add(note);
						}
					}
				}
	
				// Agreement
				SupplyChainTradeAgreementType agreement = buildLineAgreement(lineItem);
				if (agreement != null) {
					lineItemIncluded.setSpecifiedSupplyChainTradeAgreement(agreement);
				}
			}
			
			// Delivery
			if (!isBlankQuantity(lineItem.getChargeableQuantity())) {
				SupplyChainTradeDeliveryType delivery = objectFactory.createSupplyChainTradeDeliveryType();
				QuantityType billedQuantity = lineItem.getChargeableQuantity();
				delivery.setBilledQuantity(billedQuantity);
				lineItemIncluded.setSpecifiedSupplyChainTradeDelivery(delivery);
			}
			
			// Trade-product
			if (lineItem.getProduct() != null && !areAllBlank(lineItem.getProduct().getDescription())) {
	
				Product lineItemProduct = lineItem.getProduct();
				TradeProductType product = objectFactory.createTradeProductType();
	
				// Mandatory field [Name]:
				TextType name = objectFactory.createTextType();
				name.setValue(lineItemProduct.getDescription());
				product.getName().add(name);
	
				// For the Comfort profile, append additional elements...
				if (profile > PROFILE_BASIC) {
					if (!areAllBlank(lineItemProduct.getName())) {
						TextType description = objectFactory.createTextType();
						description.setValue(lineItemProduct.getName());
						product.getDescription().add(description);
					}
					// A global ID is written only when it also has a scheme ID.
					if (!isBlankId(lineItemProduct.getBuyerAssignedId()) && !areAllBlank(lineItemProduct.getBuyerAssignedId().getSchemeID())) {
						product.getGlobalID().add(lineItemProduct.getBuyerAssignedId());
					}
					if (!isBlankId(lineItemProduct.getGlobalId())) {
						product.setSellerAssignedID(lineItemProduct.getGlobalId());
					}
					if (!isBlankId(lineItemProduct.getSellerAssignedId())) {
						product.setBuyerAssignedID(lineItemProduct.getSellerAssignedId());
					}
				}
				lineItemIncluded.setSpecifiedTradeProduct(product);
			}
	
			// For the Comfort profile, append additional elements...
			if (profile > PROFILE_BASIC) {
	
				// Trade-settlements...
				// Additional and optional elements...
	
				// ApplicableTradeTax/Rate/Percent...
				if (!isEmptyCollection(lineItem.getTaxes())) {
					for (TradeTaxType tax : lineItem.getTaxes()) {
						// Under Comfort, line taxes need only a percent. Other tax fields are
						// optional here.
						if (tax != null && !isBlankPercent(tax.getApplicablePercent())) {
							includedSupplyChainTradeSettlement.getApplicableTradeTax().add(copyTradeTax(tax));
						}
					}
				}
	
				if (!isBlankAmount(lineItem.getLineAmount())) {
					TradeSettlementMonetarySummationType tradeSettlementMonetarySummation = objectFactory.createTradeSettlementMonetarySummationType();
					tradeSettlementMonetarySummation.getLineTotalAmount().add(withCurrency(lineItem.getLineAmount()));
					includedSupplyChainTradeSettlement.setSpecifiedTradeSettlementMonetarySummation(tradeSettlementMonetarySummation);
				}
			}
	
			// Append all generated elements to the passed line-item...
			lineItemIncluded.setAssociatedDocumentLineDocument(associatedDocumentLine);
			lineItemIncluded.setSpecifiedSupplyChainTradeSettlement(includedSupplyChainTradeSettlement);
			lineItems.add(lineItemIncluded);
		}
		
		return lineItems;
	}

	/**
	 * Returns the line-agreement based on the line-item's data.
	 * 
	 * @param item	the line-item
	 * @return the SupplyChainTradeAgreementType
	 * @throws ZugferdException
	 */
	private SupplyChainTradeAgreementType buildLineAgreement(LineItem item) throws ZugferdException {
		
		TradePriceType tpType = item.getGrossPrice();
		TradePriceType npType = item.getNetPrice();
		
		// Check if the unit-prices (Gross and/or Net) contain data...
		boolean anyChargeAmount = (tpType != null && !isBlankAmounts(tpType.getChargeAmount())) || (npType != null && !isBlankAmounts(npType.getChargeAmount()));

		// No agreement is built unless either the gross or the net price has a first charge amount
		// with a value. The caller then leaves out the line's trade agreement.
		if (!anyChargeAmount){
			return null;
		}
		
		// Ensure that if an allowance or charge is present, gross and net price are not equal
		checkGrossNetPrice(tpType, npType);
		
		SupplyChainTradeAgreementType agreement = objectFactory.createSupplyChainTradeAgreementType();

		// When only the net price has a charge amount, it also serves as the gross price, so a
		// gross price element is still written. The same fallback below makes the net price copy
		// the gross price when no net price was given.
		if (tpType == null) {
			tpType = npType;
		}

		// Create Gross price...
		// Mandatory field:
		TradePriceType grossPriceProductTradePrice = objectFactory.createTradePriceType();

		// Start adding optional elements...
		if (!isBlankAmounts(tpType.getChargeAmount())) {
			
			// Add the basis-quantity...
			if (!isBlankQuantity(tpType.getBasisQuantity())) {
				grossPriceProductTradePrice.setBasisQuantity(tpType.getBasisQuantity());
			}
			
			// Add price
			// Mandatory field:
			AmountType tpTypeChargeAmountAmount = tpType.getChargeAmount().get(0);
			tpTypeChargeAmountAmount = withCurrency(tpTypeChargeAmountAmount);
			grossPriceProductTradePrice.getChargeAmount().add(tpTypeChargeAmountAmount);

			// Add the Gross allowance / charge if any [optional]...
			if (!isEmptyCollection(tpType.getAppliedTradeAllowanceCharge())) {
				for (TradeAllowanceChargeType tradeAllowanceCharge : tpType.getAppliedTradeAllowanceCharge()) {
					// Check if the allowance/charge contains data
					if (tradeAllowanceCharge == null || tradeAllowanceCharge.getChargeIndicator() == null || isBlankAmounts(tradeAllowanceCharge.getActualAmount()) ) {
						continue;
					}

					TradeAllowanceChargeType allowanceCharge = objectFactory.createTradeAllowanceChargeType();
					// Add the indicator
					allowanceCharge.setChargeIndicator(tradeAllowanceCharge.getChargeIndicator());

					// Add the actual amount
					AmountType actualAmount = tradeAllowanceCharge.getActualAmount().get(0);
					// This amount is added as supplied. Unlike the other amounts in this method,
					// it is not passed through withCurrency.
					allowanceCharge.getActualAmount().add(actualAmount);

					// Add the reason (optional)
					if (!isBlankText(tradeAllowanceCharge.getReason())) {
						allowanceCharge.setReason(tradeAllowanceCharge.getReason());
					}

					grossPriceProductTradePrice.getAppliedTradeAllowanceCharge().add(allowanceCharge);
				}
			}

		}
		// The gross price element is added even when it has no charge amount, so every agreement
		// returned here has exactly one gross price. The net price element below is added only
		// when it has an amount.
		agreement.getGrossPriceProductTradePrice().add(grossPriceProductTradePrice);

		// Create Net price
		// Mandatory field:
		if (npType == null) {
			npType = tpType;
		}

		// Assemble net-price...
		TradePriceType netPriceProductTradePrice = objectFactory.createTradePriceType();
		if (!isBlankAmounts(npType.getChargeAmount())) {
			
			// Add the basis-quantity...
			if (!isBlankQuantity(npType.getBasisQuantity())) {
				netPriceProductTradePrice.setBasisQuantity(npType.getBasisQuantity());
			}
			
			// Mandatory field:
			AmountType npTypeChargeAmountAmount = npType.getChargeAmount().get(0);
			npTypeChargeAmountAmount = withCurrency(npTypeChargeAmountAmount);
			netPriceProductTradePrice.getChargeAmount().add(npTypeChargeAmountAmount);


			// The net price element is added only when it has a charge amount.
			agreement.getNetPriceProductTradePrice().add(netPriceProductTradePrice);

		}

		return agreement;
	}

	/**
	 * Ensures that Gross and Net price are not equal when an allowance or charge is present
	 * @param tpType
	 * @param npType
	 * @throws ZugferdException
	 */
	private void checkGrossNetPrice(TradePriceType tpType, TradePriceType npType) throws ZugferdException {

		// The check returns early when there is no gross price or gross charge amount, when the
		// gross price has no allowance or charge, when its first allowance or charge has no
		// amount, or when a net price exists whose amount is blank or differs from the gross
		// amount. Amounts are compared with compareTo rather than equals, so 10.0 and 10.00 count
		// as equal. Only when every condition fails does the loop below decide whether to throw.
		if (tpType == null
		 || isBlankAmounts(tpType.getChargeAmount())
		 || isEmptyCollection(tpType.getAppliedTradeAllowanceCharge())
		 || isBlankAmounts(tpType.getAppliedTradeAllowanceCharge().get(0).getActualAmount())
		 || (npType != null && (isBlankAmounts(npType.getChargeAmount()) || tpType.getChargeAmount().get(0).getValue().compareTo(npType.getChargeAmount().get(0).getValue()) != 0) )) {
			// No allowance, or the net price differs from the gross price
			return;
		}

		List<TradeAllowanceChargeType> tradeAllowanceCharge = tpType.getAppliedTradeAllowanceCharge();
		// Reaching this loop means a gross allowance or charge exists and the net price is either
		// absent or equal to the gross price. Any allowance or charge with an amount then rejects
		// the invoice.
		for (int i = 0 ; i < tradeAllowanceCharge.size(); i++) {
			if(!isBlankAmounts(tradeAllowanceCharge.get(i).getActualAmount())) {
				// The reported property is the net price amount, since giving a different net
				// price resolves the conflict.
				throw new ZugferdException("An allowonce or charge has been specified. Gross and NetPrice are not allowed to be equal. Please specify via the \"%p\" property.", InvoiceField.ITEM_NET_PRICE_AMOUNT.getKey());
			}
		}
	}

	/**
	 * Returns a copy of the passed tax while adjusting it to the profile configurations.
	 * 
	 * @param tax	the TradeTaxType-object which should be copied
	 * @return the copied TradeTaxType
	 */
	private TradeTaxType copyTradeTax(TradeTaxType tax) {
		
		TradeTaxType taxType = objectFactory.createTradeTaxType();
		
		// Add category-data only if configured...
		if (profile > PROFILE_BASIC) {
	
			// Category (optional)
			if (!isBlankTaxCategory(tax.getCategoryCode())) {
				taxType.setCategoryCode(tax.getCategoryCode());
			}
			// Reason (optional)
			if (!isBlankText(tax.getExemptionReason())) {
				taxType.setExemptionReason(tax.getExemptionReason());
			}
		}
	
		// Tax-type (optional)
		if (!isBlankTaxType(tax.getTypeCode())) {
			taxType.setTypeCode(tax.getTypeCode());
		}
		// Percent
		// Mandatory field:
		taxType.setApplicablePercent(tax.getApplicablePercent());
		
		return taxType;
	}
	
	/**
	 * Returns a copy of the passed note while adjusting it to the profile configurations.
	 * 
	 * @param note	the (D/SL)NoteType-object which should be copied
	 * @param isLineNote <code>true</code> if this is a line-note, <code>false</code> for a document-note
	 * @return the copied (D/SL)NoteType
	 */
	private NoteType copyNote(NoteType note, boolean isLineNote) {
		
		// Validate if the "Note"-element actually contains content...
		if (hasContent(note)) {

			boolean isEmptyNote = true;
			NoteType newNote = objectFactory.createNoteType();
			
			// Blank texts are removed from the note. A note left with no text yields null, so
			// empty Note elements are never written from here.
			for (TextType text : note.getContent()) {
				if (isBlankText(text)) {
				continue;
				}
				newNote.getContent().add(text);
				isEmptyNote = false;
			}
			
			// No valid TextType was found for the Note
			if (isEmptyNote) {
				return null;
			}
			// Only add if the profile supports this...
			if (profile > PROFILE_BASIC && !isLineNote) {
				if (note.getSubjectCode() != null) {
					newNote.setSubjectCode(note.getSubjectCode());
				}
			}
			return newNote;
		}
		return null;
	}
	
	/**
	 * Returns the TradePartyType object
	 * @param tradeParty a description of the seller/buyer/invoicee
	 * @return
	 * @throws ZugferdException 
	 */
	private TradePartyType buildTradeParty(Party tradeParty, boolean required) throws ZugferdException {
		
		TradePartyType finalParty;
		
		// A required party with a null or blank name is rejected here. The reported field is
		// always the invoicee name, whichever party is being built.
		if (required && (tradeParty == null || areAllBlank(tradeParty.getName()))) {
			throw new ZugferdException("Could not create ZUGFeRD XML. Missing required Element \"%v\". Please specify via the \"%p\" property.", "TradeParty Name", 
					InvoiceField.INVOICEE_NAME.getKey());
		}
				
		// For an optional party, a blank name yields null and nothing else about the party is
		// written. A null optional party would fail at this line, so callers check for null first.
		if (areAllBlank(tradeParty.getName())) {
			return null;
		}
		
		finalParty = objectFactory.createTradePartyType();
		TextType finalName = objectFactory.createTextType();
		finalName.setValue(tradeParty.getName());
		finalParty.setName(finalName);

		// For the Comfort profile, append additional trade-party-data...
		if (profile > PROFILE_BASIC) {
			if (!isBlankId(tradeParty.getGlobalId())) {
				finalParty.getID().add(tradeParty.getGlobalId());
			}
			// Validate element content
			if (!isEmptyCollection(tradeParty.getTaxIds())) {
				for (IDType id : tradeParty.getTaxIds()) {
					// A tax ID is copied only if it has both a value and a scheme ID.
					if (isBlankId(id) || areAllBlank(id.getSchemeID())) {
						continue;
					}
					finalParty.getGlobalID().add(id);
				}
				
			}

		}
	
		// Address
		if (tradeParty.getAddress() != null) {
			TradeAddressType addressType = tradeParty.getAddress();
			// isEmpty records whether any address part was copied.
			boolean isEmpty = true;
			
			TradeAddressType finalParyPostalTradeAddress = objectFactory.createTradeAddressType();
		
			// City
			if (!isBlankText(addressType.getCityName())) {
				finalParyPostalTradeAddress.setCityName(addressType.getCityName());
				isEmpty = false;
			}
		
			// Country
			if (addressType.getCountryID() != null && !areAllBlank(addressType.getCountryID().getValue())) {
				finalParyPostalTradeAddress.setCountryID(addressType.getCountryID());
				isEmpty = false;
			}
		
			// Address-line-1
			if (!isBlankText(addressType.getLineOne())) {
				finalParyPostalTradeAddress.setLineOne(addressType.getLineOne());
				isEmpty = false;
			}
			// Address-line-2
			if (!isBlankText(addressType.getLineTwo())) {
				finalParyPostalTradeAddress.setLineTwo(addressType.getLineTwo());
				isEmpty = false;
			}
		
			// Post-code
			if (!isEmptyCollection(addressType.getPostcodeCode()) && !areAllBlank(addressType.getPostcodeCode().get(0).getValue())) {
				finalParyPostalTradeAddress.getPostcodeCode().add(addressType.getPostcodeCode().get(0));
				isEmpty = false;
			}
		
			// If any address-data was added, add the address to the TradeParty element...
			if (!isEmpty) {
				finalParty.setPostalTradeAddress(finalParyPostalTradeAddress);
			}
		}

		// Tax registrations ("FC" and "VA")
		if (!checkBlank(true, new String[] { tradeParty.getContactName(), tradeParty.getEmail() })) {
			TaxRegistrationType fiscalsale = objectFactory.createTaxRegistrationType();
			IDType vc = objectFactory.createIDType();

			vc.setValue(tradeParty.getContactName());
			vc.setSchemeID("FC");
			fiscalsale.setID(vc);
			finalParty.getSpecifiedTaxRegistration().add(fiscalsale);

			TaxRegistrationType vatsale = objectFactory.createTaxRegistrationType();
			IDType vatc = objectFactory.createIDType();

			vatc.setValue(tradeParty.getEmail());
			vatc.setSchemeID("VA");
			vatsale.setID(vatc);

			finalParty.getSpecifiedTaxRegistration().add(vatsale);
		}

		return finalParty;
	}

    /**
     * Builds the IBAN-object (if the bank-account data is valid).
     * 
     * @param item the Contact to be parsed
     * @return the IDType-object or <code>null</code>
     */
    private IDType buildIban(Contact item) {
    	
        // Contains valid data
		IDType iBANID = null;
    	if (!areAllBlank(item.getName())) {
    		iBANID = objectFactory.createIDType();
    		iBANID.setValue(item.getName());
    	}
		
		return iBANID;
    }
	
    /**
     * Builds the account-name-object (if the bank-account data is valid).
     * 
     * @param item the Contact to be parsed
     * @return the TextType-object or <code>null</code>
     */
    private TextType buildAccountName(Contact item) {
    	
		// Contains valid data
        TextType accountName = null;
    	if (!areAllBlank(item.getStreet())) {
    		accountName = objectFactory.createTextType();
    		accountName.setValue(item.getStreet());
    	}
    	
    	return accountName;
    }
	
    /**
     * Builds the proprietary-owner-ID-object (if the bank-account data is valid).
     * 
     * @param item the Contact to be parsed
     * @return the IDType-object or <code>null</code>
     */
    private IDType buildProprietaryId(Contact item) {
    	
    	// Contains valid data
        IDType proprietaryOwnerId = null;
		if (!areAllBlank(item.getCity())) {
    		proprietaryOwnerId = objectFactory.createIDType();
    		proprietaryOwnerId.setValue(item.getCity());
    	}
		
		return proprietaryOwnerId;
    }
	
    /**
     * Builds the BIC-object (if the bank-account data is valid).
     * 
     * @param item the Contact to be parsed
     * @return the IDType-object or <code>null</code>
     */
    private IDType buildBic(Contact item) {
        // Contains valid data
        IDType bid = null;
    	if (!areAllBlank(item.getPostcode())) {
    		bid = objectFactory.createIDType();
    		bid.setValue(item.getPostcode());
    	}
		
		return bid;
    }
	
    /**
     * Builds the bank-code-object (if the bank-account data is valid).
     * 
     * @param item the Contact to be parsed
     * @return the IDType-object or <code>null</code>
     */
    private IDType buildBankleitzahl(Contact item) {
        // Contains valid data
        IDType bankleitzahl = null;
    	if (!areAllBlank(item.getCountry())) {
    		bankleitzahl = objectFactory.createIDType();
    		bankleitzahl.setValue(item.getCountry());
    	}
		
		return bankleitzahl;
    }
	
    /**
     * Builds the bank-object (if the bank-account data is valid).
     * 
     * @param item the Contact to be parsed
     * @return the TextType-object or <code>null</code>
     */
    private TextType buildBankName(Contact item) {
        // Contains valid data
        TextType bankName = null;
    	if (!areAllBlank(item.getPhone())) {
    		bankName = objectFactory.createTextType();
    		bankName.setValue(item.getPhone());
    	}
		
		return bankName;
    }

	/**
	 * Returns true if the list is empty or its first ID is blank.
	 * @param ids the IDs of a referenced document
	 * @return
	 */
	private boolean isBlankIds(List<IDType> ids) {
		// Only the first ID is examined. [blank, "A"] counts as blank.
		return isEmptyCollection(ids) || isBlankId(ids.get(0));
	}

	private boolean isBlankId(IDType id) {
		return id == null || areAllBlank(id.getValue());
	}

	/**
	 * Returns true if no date value (DateTimeString) is present
	 * @param dateTime
	 * @return
	 */
	private boolean isBlankDate(DateTimeType dateTime) {
		// A date counts as present only when its DateTimeString has a non-blank value.
		return dateTime == null || dateTime.getDateTimeString() == null || areAllBlank(dateTime.getDateTimeString().getValue());
	}

	private boolean isBlankText(TextType text) {
		return text == null || areAllBlank(text.getValue());
	}

	private boolean isBlankTaxType(TaxTypeCodeType taxTypeCode) {
		return taxTypeCode == null || areAllBlank(taxTypeCode.getValue());
	}

	private boolean isBlankTaxCategory(TaxCategoryCodeType taxCategoryCode) {
		return taxCategoryCode == null || areAllBlank(taxCategoryCode.getValue());
	}

	/**
	 * Adds notes boilerplate to the basic invoice
	 *
	 * @param exchangedDocumentType incomplete model from JAXB
	 */
	private void addNotes(ExchangedDocumentType exchangedDocumentType) {

		// Invoice additional "Tax notes"
		if (!isEmptyCollection(invoiceData.getTaxes())) {
			// Unlike the other loops here, this one does not skip null entries, so a null tax in
			// the invoice's tax list would fail here.
			for (TradeTaxType tax : invoiceData.getTaxes()) {
				if (!isBlankText(tax.getExemptionReason())) {
					NoteType note = objectFactory.createNoteType();
					note.getContent().add(tax.getExemptionReason());
					exchangedDocumentType.getIncludedNote().add(note);
				}
			}
		}

		// Trade allowance "Reasons"
		if (!isEmptyCollection(invoiceData.getAllowancesCharges())) {
			for (TradeAllowanceChargeType tradeAllowanceCharge : invoiceData.getAllowancesCharges()) {
				if (tradeAllowanceCharge != null && !isBlankText(tradeAllowanceCharge.getReason())) {
					NoteType note = objectFactory.createNoteType();
					note.getContent().add(tradeAllowanceCharge.getReason());
					exchangedDocumentType.getIncludedNote().add(note);
				}
			}
		}

		// Add keywords and add them all to ONE note...
		if (!isEmptyCollection(invoiceData.getKeywords())) {
			NoteType note = objectFactory.createNoteType();
			// createText wraps each keyword in a text element.
			for (String keyword : invoiceData.getKeywords()) {
				if (!areAllBlank(keyword)) {
					note.getContent().add(createText(keyword));
				}
			}
			exchangedDocumentType.getIncludedNote().add(note);
			
		}

		// Logistics Service Charges
		if (!isEmptyCollection(invoiceData.getServiceCharges())) {
			for (LogisticsServiceChargeType serviceCharge : invoiceData.getServiceCharges()) {
				// The note is added once the description list is non-empty, even if every
				// description in it was blank and the note ends up empty. The payment-terms loop
				// below works the same way.
				if (serviceCharge != null && !isEmptyCollection(serviceCharge.getDescription())) {
					NoteType note = objectFactory.createNoteType();
					for (TextType description : serviceCharge.getDescription()) {
						if (!isBlankText(description)) {
							note.getContent().add(description);
						}
					}
					exchangedDocumentType.getIncludedNote().add(note);
				}
			}
		}

		// Payment-terms...
		if (!isEmptyCollection(invoiceData.getPaymentTerms())) {
			for (TradePaymentTermsType paymentTerms : invoiceData.getPaymentTerms()) {
				if (paymentTerms != null && !isEmptyCollection(paymentTerms.getDescription())) {
					NoteType note = objectFactory.createNoteType();
					for (TextType description : paymentTerms.getDescription()) {
						if (!isBlankText(description)) {
							note.getContent().add(description);
						}
					}
					exchangedDocumentType.getIncludedNote().add(note);
				}
			}
		}

		// ALL additional note-fields of the line-item...
		if (!isEmptyCollection(invoiceData.getLineItems())) {
			for (LineItem lineItem : invoiceData.getLineItems()) {

				// Skipped line-items carry no notes
				if (lineItem == null) {
					continue;
				}
				
				// Line notes go through copyNote with isLineNote false, so on this path they could
				// keep their subject code. addNotes is only called for the Basic profile, though,
				// and copyNote never copies subject codes there. This loop assumes getNotes()
				// never returns null for a non-null line item.
				for (NoteType itemNote : lineItem.getNotes()) {
					NoteType note1 = copyNote(itemNote, false);
					// copyNote returns null when no text survives, and hasContent treats null as
					// having no content.
					if (hasContent(note1)) {
						exchangedDocumentType.getIncludedNote().add(note1);
					}
				}
				
				// Allowance or charge reason...
				if (lineItem.getGrossPrice() != null && !isEmptyCollection(lineItem.getGrossPrice().getAppliedTradeAllowanceCharge())) {
					for (TradeAllowanceChargeType tradeAllowanceCharge : lineItem.getGrossPrice().getAppliedTradeAllowanceCharge()) {
						if (tradeAllowanceCharge != null && !isBlankText(tradeAllowanceCharge.getReason())) {
							NoteType note = objectFactory.createNoteType();
							note.getContent().add(tradeAllowanceCharge.getReason());
							exchangedDocumentType.getIncludedNote().add(note);
						}
					}
				}
	
				// Trade tax note...
				if (!isEmptyCollection(lineItem.getTaxes())) {
					for (TradeTaxType tax : lineItem.getTaxes()) {
						if (tax != null && !isBlankText(tax.getExemptionReason())) {
							NoteType note = objectFactory.createNoteType();
							note.getContent().add(tax.getExemptionReason());
							exchangedDocumentType.getIncludedNote().add(note);
						}
					}
				}
	
				// Product name (the line-item's product's description)...
				if (lineItem.getProduct() != null && lineItem.getProduct().getName() != null && !areAllBlank(lineItem.getProduct().getName())) {
					NoteType note = objectFactory.createNoteType();
					note.getContent().add(createText(lineItem.getProduct().getName()));
					exchangedDocumentType.getIncludedNote().add(note);
				}
			}
		}
	}

	/**
	 * Builds an empty line-item, used to keep the order of the line-items.
	 * 
	 * @return the empty line-item
	 */
	private SupplyChainTradeLineItemType buildEmptyLineItem() {
		
	    SupplyChainTradeLineItemType includedItem = objectFactory.createSupplyChainTradeLineItemType();
	    
		DocumentLineDocumentType associatedItem = objectFactory.createDocumentLineDocumentType();
		SupplyChainTradeSettlementType includedSettlementItem = objectFactory.createSupplyChainTradeSettlementType();
		
		includedItem.setAssociatedDocumentLineDocument(associatedItem);
		includedItem.setSpecifiedSupplyChainTradeSettlement(includedSettlementItem);
		
		return includedItem;
	}

    /**
     * Parses the ZUGFeRD profile name ("basic" or "comfort").
     * 
     * @param documentVersion the profile name
     * @return the profile to be attached to the PDF
     * @throws ZugferdException
     */
    private short parseProfile(String documentVersion) throws ZugferdException {
    	
	    // A null or blank profile name is rejected with its own missing-element message. Otherwise
	    // the name is matched case-insensitively, so "BASIC" and "Comfort" are both accepted.
	    if (areAllBlank(documentVersion)) {
	        throw new ZugferdException("Could not create ZUGFeRD XML. Missing required Element \"%v\". Please specify via the \"%p\" property.", "GuidelineSpecifiedDocumentContextParameter ID", 
	        		InvoiceField.ZUGFERD_PROFILE.getKey());
	    }
	
	    if ("basic".equalsIgnoreCase(documentVersion)) {
	        return PROFILE_BASIC;
	    } else if ("comfort".equalsIgnoreCase(documentVersion)) {
	    	return PROFILE_COMFORT;
	    } else {
	    	throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", documentVersion, InvoiceField.DOCUMENT_TYPE.getKey());
	    }
    }
    
	//===============================================================================
	
	/**
	 * Sets the invoice currency on the given amount if it has none.
	 * 
	 * @param foreignTax	the amount
	 * @return the same amount, complying with the main currency
	 */
	private AmountType withCurrency(AmountType foreignTax) {
		AmountType amountType = foreignTax;
		// Null or blank currency IDs are both replaced with the invoice currency.
		if (areAllBlank(amountType.getCurrencyID())) {
			amountType.setCurrencyID(currencyCode);
		}
		return amountType;
	}

	/**
	 * Only the first amount is checked. A list whose first entry is null counts as blank.
	 */
	private boolean isBlankAmounts(List<AmountType> amounts) {
		return isEmptyCollection(amounts) || isBlankAmount(amounts.get(0));
	}

	private boolean isBlankAmount(AmountType amout) {
		return amout == null || amout.getValue() == null;
	}

	private boolean isBlankPercent(PercentType percent) {
		return percent == null || percent.getValue() == null;
	}

	private boolean isBlankQuantity(QuantityType quantity) {
		// A quantity without a unit code counts as blank even if it has a value.
		return quantity == null || quantity.getValue() == null || areAllBlank(quantity.getUnitCode());
	}

	private boolean hasContent(NoteType note) {
		return note != null && !isEmptyCollection(note.getContent());
	}
}
