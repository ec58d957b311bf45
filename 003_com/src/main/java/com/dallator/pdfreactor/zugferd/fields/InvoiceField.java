/*
 * Turns keyed string values into changes on an InvoiceBuilder. Each constant pairs a key with a
 * ValueType and an apply method that checks the value with Validator, converts it with
 * ZugferdConverter and writes it into the builder's model. Private ensure helpers create parent
 * objects on first use, such as the seller, its address, the totals or a line item's product, so
 * fields can be applied in any order. Repeatable fields take indices: the first picks a top-level
 * list entry and the second an entry nested in it. Negative indices count back from the end, lists
 * grow with empty entries up to a non-negative one, and resolved positions are written back into
 * the caller's array. When isIndexValid rejects an index, apply sets no value.
 */
package com.dallator.pdfreactor.zugferd.fields;

import com.dallator.pdfreactor.zugferd.Contact;
import com.dallator.pdfreactor.zugferd.InvoiceBuilder;
import com.dallator.pdfreactor.zugferd.LineItem;
import com.dallator.pdfreactor.zugferd.Party;
import com.dallator.pdfreactor.zugferd.Product;
import com.dallator.pdfreactor.zugferd.Totals;
import com.dallator.pdfreactor.zugferd.ZugferdException;
import com.dallator.pdfreactor.zugferd.converter.ZugferdConverter;

import org.mustangproject.ZUGFeRD.model.DateTimeType;
import org.mustangproject.ZUGFeRD.model.IDType;
import org.mustangproject.ZUGFeRD.model.LogisticsServiceChargeType;
import org.mustangproject.ZUGFeRD.model.NoteType;
import org.mustangproject.ZUGFeRD.model.ReferencedDocumentType;
import org.mustangproject.ZUGFeRD.model.SpecifiedPeriodType;
import org.mustangproject.ZUGFeRD.model.TradeAddressType;
import org.mustangproject.ZUGFeRD.model.TradeAllowanceChargeType;
import org.mustangproject.ZUGFeRD.model.TradePaymentTermsType;
import org.mustangproject.ZUGFeRD.model.TradePriceType;
import org.mustangproject.ZUGFeRD.model.TradeTaxType;

/**
 * Represents an Invoice field and provides a mechanism to apply values to the
 * fields and/or access the invoice data to the field.
 */
public enum InvoiceField {

  /**
   * The profile of the invoice. The value is converted to lower case before it
   * is checked.
   */
  ZUGFERD_PROFILE("zugferd-profile", ValueType.TEXT) {

    // The value is lower-cased before the profile check, so "BASIC" passes whenever "basic" is
    // supported, and the builder receives the lower-case form. A null value skips the check and
    // falls through to the exception, as does any profile the Validator rejects.
    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (value != null) {
        value = value.toLowerCase();
        if (Validator.isSupportedProfile(value)) {
          builder.setProfile(value);
          return;
        }
      }

      // Reached for null and for every unsupported profile; the accepted path returns before this
      // point.
      throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
    }
  },

  /**
   * A boolean flag that indicates whether or not the invoice is a test
   * invoice.
   */
  TEST_INDICATOR("test-indicator", ValueType.TEXT) {

    // Accepts only "true" or "false", ignoring case through equalsIgnoreCase on Boolean.toString,
    // so "TRUE" and "False" work while "yes", "1", an empty string or null all throw. The
    // allowance-charge indicators further down compare case-sensitively instead.
    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      boolean isTest;
      if (Boolean.TRUE.toString().equalsIgnoreCase(value))
        isTest = true;
      else if (Boolean.FALSE.toString().equalsIgnoreCase(value))
        isTest = false;
      else
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);

      builder.setTestIndicator(isTest);
    }
  },

  /**
   * The document id of the invoice.
   */
  DOCUMENT_ID("document-id", ValueType.TEXT) {

    // Passes the raw string to the builder with no validation or conversion; the document name
    // below is handled the same way.
    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      builder.setDocumentId(value);
    }
  },

  /**
   * The document name of the invoice.
   */
  DOCUMENT_NAME("document-name", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      builder.setDocumentName(value);
    }
  },

  /**
   * The document type of the invoice.
   */
  DOCUMENT_TYPE("document-type", ValueType.TEXT) {

    // The code is checked with Validator.isInvoiceTypeCode before anything is written, so a
    // rejected code leaves the builder's document type as it was.
    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (Validator.isInvoiceTypeCode(value))
        builder.setDocumentType(value);
      else
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
    }
  },

  /**
   * The date the document was issued.
   */
  DOCUMENT_ISSUE_DATE("document-issue-date", ValueType.DATE) {

    // Value and qualifier both go to ZugferdConverter.toDateTime, and the builder receives the
    // converted object, whereas DELIVERY_DATE stores the raw string with the qualifier as its
    // format.
    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      builder.setIssueDate(ZugferdConverter.toDateTime(value, qualifier));
    }
  },

  /**
   * The content of a note.
   */
  DOCUMENT_NOTE_CONTENT("document-note.content", ValueType.TEXT) {

    // Reads indices[0] directly, so at least one index must be passed. If ensureNote rejects the
    // index, nothing is set. Each accepted call appends another text to the note's content list
    // rather than replacing it, so applying index 0 twice gives a note with two content entries.
    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (ensureNote(builder, indices[0])) {
        // ensureNote takes the index by value and does not write it back, so it is resolved here
        // against the size after growth; with three notes, -1 becomes 2, and a non-negative index
        // passes through unchanged.
        indices[0] = resolveIndex(indices[0], builder.getNotes().size());
        builder.getNotes().get(indices[0]).getContent().add(ZugferdConverter.toText(value));
      }
    }
  },

  /**
   * The Subject Code of a note.
   */
  DOCUMENT_NOTE_SUBJECT_CODE("document-note.subject-code", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // The subject code is checked with Validator.isPaymentTermsCode only after ensureNote has
      // run, so a rejected code still leaves any notes added for this index in the list.
      if (ensureNote(builder, indices[0])) {
        if (!Validator.isPaymentTermsCode(value))
          throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);

        indices[0] = resolveIndex(indices[0], builder.getNotes().size());
        // Unlike the content, the subject code is set rather than appended, so the last accepted
        // code for a note is the one it holds.
        builder.getNotes().get(indices[0]).setSubjectCode(ZugferdConverter.toCode(value));
      }
    }
  },

  /**
   * The buyer reference of the invoice.
   */
  BUYER_REFERENCE("buyer-reference", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      builder.setBuyerReference(value);
    }
  },

  /**
   * The ID of the seller.
   */
  SELLER_ID("seller-id", ValueType.TEXT) {

    // ensureSeller creates the seller Party when missing. The ID is built by toId with null as its
    // first argument, the position where SELLER_GLOBAL_ID passes the schemeID from the qualifier.
    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensureSeller(builder);
      builder.getSeller().setId(ZugferdConverter.toId(null, value));
    }
  },

  /**
   * A global ID of the seller. The qualifier is used as schemeID.
   * Each value is added to the global IDs of the seller.
   */
  SELLER_GLOBAL_ID("seller-global-id", ValueType.TEXT) {

    // The qualifier must be present and pass Validator.isFourDigitCode. Both checks run before
    // ensureSeller, so a rejected call creates no seller. Each accepted call appends a new ID to
    // the global ID list, so applying the same value twice stores it twice.
    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (qualifier == null)
        throw new ZugferdException("No schemeID specified for \"%p\".", getKey(), 3000);

      if (Validator.isFourDigitCode(qualifier)) {
        ensureSeller(builder);
        builder.getSeller().getGlobalIds().add(ZugferdConverter.toId(qualifier, value));
      } else {
        throw new ZugferdException("The \"%v\" is not a valid schemeID for \"%p\".", qualifier, getKey(), 3000);
      }
    }
  },

  /**
   * The name of the seller.
   */
  SELLER_NAME("seller-name", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // The name is stored as the raw string, while the address lines and city are wrapped by
      // ZugferdConverter.toText.
      ensureSeller(builder);
      builder.getSeller().setName(value);
    }
  },

  /**
   * The postcode of the seller.
   */
  SELLER_POSTCODE("seller-postcode", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // ensureSellerAddress creates the seller and its address when either is missing. The
      // postcode list only ever gets its first entry here: an empty list receives a code built by
      // toCode, and later calls overwrite the value of entry 0 instead of adding, so the last
      // postcode applied wins.
      ensureSellerAddress(builder);
      if (builder.getSeller().getAddress().getPostcodeCode().isEmpty())
        builder.getSeller().getAddress().getPostcodeCode().add(ZugferdConverter.toCode(value));
      else
        builder.getSeller().getAddress().getPostcodeCode().get(0).setValue(value);
    }
  },

  /**
   * First line of the address of the seller.
   */
  SELLER_LINEONE("seller-lineone", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Line one, line two and the city are set independently, each through toText, and need no
      // particular order relative to the other address fields.
      ensureSellerAddress(builder);
      builder.getSeller().getAddress().setLineOne(ZugferdConverter.toText(value));
    }
  },

  /**
   * Second line of the address of the seller.
   */
  SELLER_LINETWO("seller-linetwo", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensureSellerAddress(builder);
      builder.getSeller().getAddress().setLineTwo(ZugferdConverter.toText(value));
    }
  },

  /**
   * The city of the address of the seller.
   */
  SELLER_CITY("seller-city", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensureSellerAddress(builder);
      builder.getSeller().getAddress().setCityName(ZugferdConverter.toText(value));
    }
  },

  /**
   * The country code of the address of the seller.
   */
  SELLER_COUNTRY("seller-country", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // The code must pass Validator.isUpperCaseCode before the address is ensured, so a rejected
      // country creates neither a seller nor an empty address.
      if (Validator.isUpperCaseCode(value)) {
        ensureSellerAddress(builder);
        builder.getSeller().getAddress().setCountryID(ZugferdConverter.toCountryId(value));
      } else {
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
      }
    }
  },

  /**
   * The VAT ID of the seller.
   */
  SELLER_VATID("seller-vatid", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // VAT and tax IDs go through toPlainId, which takes no scheme argument, unlike the toId
      // calls used for the seller ID and global IDs.
      ensureSeller(builder);
      builder.getSeller().setVatId(ZugferdConverter.toPlainId(value));
    }
  },

  /**
   * The Tax ID of the seller.
   */
  SELLER_TAXID("seller-taxid", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensureSeller(builder);
      builder.getSeller().setTaxId(ZugferdConverter.toPlainId(value));
    }
  },

  /**
   * The ID of the buyer.
   */
  BUYER_ID("buyer-id", ValueType.TEXT) {

    // Buyer fields follow the seller pattern but work on the separate Party that ensureBuyer
    // creates on first use.
    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensureBuyer(builder);
      builder.getBuyer().setId(ZugferdConverter.toId(null, value));
    }
  },

  /**
   * A global ID of the buyer. The qualifier is used as schemeID.
   * Each value is added to the global IDs of the buyer.
   */
  BUYER_GLOBAL_ID("buyer-global-id", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Same order of checks as for the seller: a missing qualifier throws first, then one that is
      // not a four-digit code. Only then is the buyer created and the ID appended to its global
      // IDs.
      if (qualifier == null)
        throw new ZugferdException("No schemeID specified for \"%p\".", getKey(), 3000);

      if (Validator.isFourDigitCode(qualifier)) {
        ensureBuyer(builder);
        builder.getBuyer().getGlobalIds().add(ZugferdConverter.toId(qualifier, value));
      } else {
        throw new ZugferdException("The \"%v\" is not a valid schemeID for \"%p\".", qualifier, getKey(), 3000);
      }
    }
  },

  /**
   * The name of the buyer.
   */
  BUYER_NAME("buyer-name", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensureBuyer(builder);
      builder.getBuyer().setName(value);
    }
  },

  /**
   * The postcode of the buyer.
   */
  BUYER_POSTCODE("buyer-postcode", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // ensureBuyerAddress creates buyer and address as needed; the first postcode is added
      // through toCode, and later calls overwrite the value of entry 0, so at most one postcode is
      // written from here.
      ensureBuyerAddress(builder);
      if (builder.getBuyer().getAddress().getPostcodeCode().isEmpty())
        builder.getBuyer().getAddress().getPostcodeCode().add(ZugferdConverter.toCode(value));
      else
        builder.getBuyer().getAddress().getPostcodeCode().get(0).setValue(value);
    }
  },

  /**
   * First line of the address of the buyer.
   */
  BUYER_LINEONE("buyer-lineone", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensureBuyerAddress(builder);
      builder.getBuyer().getAddress().setLineOne(ZugferdConverter.toText(value));
    }
  },

  /**
   * Second line of the address of the buyer.
   */
  BUYER_LINETWO("buyer-linetwo", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensureBuyerAddress(builder);
      builder.getBuyer().getAddress().setLineTwo(ZugferdConverter.toText(value));
    }
  },

  /**
   * The city of the address of the buyer.
   */
  BUYER_CITY("buyer-city", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensureBuyerAddress(builder);
      builder.getBuyer().getAddress().setCityName(ZugferdConverter.toText(value));
    }
  },

  /**
   * The country code of the address of the buyer.
   */
  BUYER_COUNTRY("buyer-country", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Validation precedes ensureBuyerAddress, so an invalid country code leaves the buyer and
      // its address untouched or absent.
      if (Validator.isUpperCaseCode(value)) {
        ensureBuyerAddress(builder);
        builder.getBuyer().getAddress().setCountryID(ZugferdConverter.toCountryId(value));
      } else {
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
      }
    }
  },

  /**
   * The VAT ID of the buyer.
   */
  BUYER_VATID("buyer-vatid", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Stored through toPlainId like the seller's VAT ID; the buyer tax ID below uses the same
      // conversion.
      ensureBuyer(builder);
      builder.getBuyer().setVatId(ZugferdConverter.toPlainId(value));
    }
  },

  /**
   * The Tax ID of the buyer.
   */
  BUYER_TAXID("buyer-taxid", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensureBuyer(builder);
      builder.getBuyer().setTaxId(ZugferdConverter.toPlainId(value));
    }
  },

  /**
   * The issue date of the buyer order reference.
   */
  BUYER_ORDER_REFERENCE_ISSUE_DATE("buyer-order-reference-issue-date", ValueType.DATE) {

    // Creates the buyer order reference on first use and passes the raw string to
    // setIssueDateTime; no qualifier is used and ZugferdConverter is not called, unlike the
    // invoice issue date.
    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (builder.getBuyerOrderReference() == null)
        builder.setBuyerOrderReference(new ReferencedDocumentType());
      builder.getBuyerOrderReference().setIssueDateTime(value);
    }
  },

  /**
   * The document id of the buyer order reference.
   */
  BUYER_ORDER_REFERENCE_ID("buyer-order-reference-id", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Creates the reference if needed and keeps a single ID: the first call adds one built by
      // toId with a null first argument, and later calls overwrite the value of entry 0.
      if (builder.getBuyerOrderReference() == null)
        builder.setBuyerOrderReference(new ReferencedDocumentType());
      if (builder.getBuyerOrderReference().getID().isEmpty())
        builder.getBuyerOrderReference().getID().add(ZugferdConverter.toId(null, value));
      else
        builder.getBuyerOrderReference().getID().get(0).setValue(value);
    }
  },

  /**
   * The issue date of the contract reference.
   */
  CONTRACT_REFERENCE_ISSUE_DATE("contract-reference-issue-date", ValueType.DATE) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // The contract reference is created lazily and shared with CONTRACT_REFERENCE_ID, so date
      // and ID may be applied in either order.
      if (builder.getContractReference() == null)
        builder.setContractReference(new ReferencedDocumentType());
      builder.getContractReference().setIssueDateTime(value);
    }
  },

  /**
   * The document id of the contract reference.
   */
  CONTRACT_REFERENCE_ID("contract-reference-id", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Only the first ID of the contract reference is written: added when the list is empty,
      // overwritten otherwise.
      if (builder.getContractReference() == null)
        builder.setContractReference(new ReferencedDocumentType());
      if (builder.getContractReference().getID().isEmpty())
        builder.getContractReference().getID().add(ZugferdConverter.toId(null, value));
      else
        builder.getContractReference().getID().get(0).setValue(value);
    }
  },

  /**
   * The issue date of the customer order reference.
   */
  CUSTOMER_ORDER_REFERENCE_ISSUE_DATE("customer-order-reference-issue-date", ValueType.DATE) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Shares the customer order reference with the ID field below; whichever runs first creates
      // it.
      if (builder.getCustomerOrderReference() == null)
        builder.setCustomerOrderReference(new ReferencedDocumentType());
      builder.getCustomerOrderReference().setIssueDateTime(value);
    }
  },

  /**
   * The document id of the customer order reference.
   */
  CUSTOMER_ORDER_REFERENCE_ID("customer-order-reference-id", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Same single-ID rule as the other references: the first call adds the ID, later calls
      // replace the value of entry 0.
      if (builder.getCustomerOrderReference() == null)
        builder.setCustomerOrderReference(new ReferencedDocumentType());
      if (builder.getCustomerOrderReference().getID().isEmpty())
        builder.getCustomerOrderReference().getID().add(ZugferdConverter.toId(null, value));
      else
        builder.getCustomerOrderReference().getID().get(0).setValue(value);
    }
  },

  /**
   * The delivery date.
   * <br/>
   * <em>Note:</em> The qualifier is used as the format of the date string.
   */
  DELIVERY_DATE("delivery-date", ValueType.DATE) {

    // Builds the DateTimeType and its inner DateTimeString lazily, then stores value and qualifier
    // as given, with the qualifier as the format. No validation or conversion happens, and a null
    // qualifier is written as a null format.
    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (builder.getDeliveryDate() == null)
        builder.setDeliveryDate(new DateTimeType());
      if (builder.getDeliveryDate().getDateTimeString() == null)
        builder.getDeliveryDate().setDateTimeString(new DateTimeType.DateTimeString());
      builder.getDeliveryDate().getDateTimeString().setValue(value);
      builder.getDeliveryDate().getDateTimeString().setFormat(qualifier);
    }
  },

  /**
   * The issue date of the delivery note reference.
   */
  DELIVERY_NOTE_REFERENCE_ISSUE_DATE("delivery-note-reference-issue-date", ValueType.DATE) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // The delivery note reference is created on first use and its issue date is set from the raw
      // string, as with the other reference dates.
      if (builder.getDeliveryNoteReference() == null)
        builder.setDeliveryNoteReference(new ReferencedDocumentType());
      builder.getDeliveryNoteReference().setIssueDateTime(value);
    }
  },

  /**
   * The document id of the delivery note reference.
   */
  DELIVERY_NOTE_REFERENCE_ID("delivery-note-reference-id", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Adds the first ID when the list is empty and otherwise overwrites entry 0, so repeated
      // calls do not accumulate IDs.
      if (builder.getDeliveryNoteReference() == null)
        builder.setDeliveryNoteReference(new ReferencedDocumentType());
      if (builder.getDeliveryNoteReference().getID().isEmpty())
        builder.getDeliveryNoteReference().getID().add(ZugferdConverter.toId(null, value));
      else
        builder.getDeliveryNoteReference().getID().get(0).setValue(value);
    }
  },

  /**
   * Additional line of data that identifies the invoice, for instance
   * the invoice number.
   */
  REFERENCE_LINE("reference-line", ValueType.TEXT) {

    // Passed to the builder unchecked and unconverted.
    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      builder.setReferenceLine(value);
    }
  },

  /**
   * The currency that is used in the invoice.
   */
  CURRENCY("currency", ValueType.TEXT) {

    // Only values passing Validator.isThreeLetterCode reach the builder, where the currency is
    // kept as a plain string.
    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (Validator.isThreeLetterCode(value))
        builder.setCurrency(value);
      else
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
    }
  },

  /**
   * The ID of the invoicee.
   */
  INVOICEE_ID("invoicee-id", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Invoicee fields mirror the seller and buyer ones on a third Party, created by
      // ensureInvoicee.
      ensureInvoicee(builder);
      builder.getInvoicee().setId(ZugferdConverter.toId(null, value));
    }
  },

  /**
   * A global ID of the invoicee. The qualifier is used as schemeID.
   * Each value is added to the global IDs of the invoicee.
   */
  INVOICEE_GLOBAL_ID("invoicee-global-id", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // A missing qualifier throws before any invoicee is created; a present one must also pass
      // isFourDigitCode before the ID is appended to the invoicee's global IDs.
      if (qualifier == null)
        throw new ZugferdException("No schemeID specified for \"%p\".", getKey(),
            "The \"%v\" is not a valid schemeID for \"%p\".");

      if (Validator.isFourDigitCode(qualifier)) {
        ensureInvoicee(builder);
        builder.getInvoicee().getGlobalIds().add(ZugferdConverter.toId(qualifier, value));
      } else {
        throw new ZugferdException("The \"%v\" is not a valid schemeID for \"%p\".", qualifier, getKey(), 3000);
      }
    }
  },

  /**
   * The name of the invoicee.
   */
  INVOICEE_NAME("invoicee-name", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensureInvoicee(builder);
      builder.getInvoicee().setName(value);
    }
  },

  /**
   * The postcode of the address of the invoicee.
   */
  INVOICEE_POSTCODE("invoicee-postcode", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // The first postcode entry is created through toCode; later calls only change its value, so
      // the invoicee address holds one postcode from this field.
      ensureInvoiceeAddress(builder);
      if (builder.getInvoicee().getAddress().getPostcodeCode().isEmpty())
        builder.getInvoicee().getAddress().getPostcodeCode().add(ZugferdConverter.toCode(value));
      else
        builder.getInvoicee().getAddress().getPostcodeCode().get(0).setValue(value);
    }
  },

  /**
   * First line of the address of the invoicee.
   */
  INVOICEE_LINEONE("invoicee-lineone", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensureInvoiceeAddress(builder);
      builder.getInvoicee().getAddress().setLineOne(ZugferdConverter.toText(value));
    }
  },

  /**
   * Second line of the address of the invoicee.
   */
  INVOICEE_LINETWO("invoicee-linetwo", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensureInvoiceeAddress(builder);
      builder.getInvoicee().getAddress().setLineTwo(ZugferdConverter.toText(value));
    }
  },

  /**
   * The city of the address of the invoicee.
   */
  INVOICEE_CITY("invoicee-city", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensureInvoiceeAddress(builder);
      builder.getInvoicee().getAddress().setCityName(ZugferdConverter.toText(value));
    }
  },

  /**
   * The country code of the address of the invoicee.
   */
  INVOICEE_COUNTRY("invoicee-country", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // The country code is validated before ensureInvoiceeAddress, so rejected input adds no
      // invoicee or address.
      if (Validator.isUpperCaseCode(value)) {
        ensureInvoiceeAddress(builder);
        builder.getInvoicee().getAddress().setCountryID(ZugferdConverter.toCountryId(value));
      } else {
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
      }
    }
  },

  /**
   * The VAT ID of the invoicee.
   */
  INVOICEE_VATID("invoicee-vatid", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // VAT and tax IDs of the invoicee go through toPlainId, as for the other parties.
      ensureInvoicee(builder);
      builder.getInvoicee().setVatId(ZugferdConverter.toPlainId(value));
    }
  },

  /**
   * The Tax ID of the invoicee.
   */
  INVOICEE_TAXID("invoicee-taxid", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensureInvoicee(builder);
      builder.getInvoicee().setTaxId(ZugferdConverter.toPlainId(value));
    }
  },

  /**
   * The payment type of the invoice.
   */
  PAYMENT_TYPE("payment-type", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // The value must pass Validator.isPaymentMeansCode and is stored as a plain string.
      if (Validator.isPaymentMeansCode(value))
        builder.setPaymentType(value);
      else
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
    }
  },

  /**
   * The payment method of the invoice.
   */
  PAYMENT_METHOD("payment-method", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Appends to the builder's payment method list with no check, so each call adds an entry and
      // duplicates are kept.
      builder.getPaymentMethods().add(value);
    }
  },

  /**
   * The direct debit mandate reference identifier.
   */
  MANDATE_REFERENCE("mandate-reference", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Replaces the builder's mandate reference with the IDType built by toId, so an IDType
      // created earlier by MANDATE_REFERENCE_ID is no longer the one held. Applying
      // mandate-reference before mandate-reference-id leaves both values on the same object.
      builder.setMandateReference(ZugferdConverter.toId(null, value));
    }
  },

  /**
   * The Mandate Reference ID type (SEPA), stored as scheme agency ID of the
   * mandate reference.
   */
  MANDATE_REFERENCE_ID("mandate-reference-id", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // Reuses an existing mandate reference, or creates an empty IDType, and changes only its
      // scheme agency ID.
      if (builder.getMandateReference() == null) {
        builder.setMandateReference(new IDType());
      }
      builder.getMandateReference().setSchemeAgencyID(value);
    }
  },

  /**
   * The debited IBAN (SEPA).
   */
  PAYER_IBAN("payer-iban", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Payer and payee are Contact objects created on first use. IBAN, account numbers, BIC and
      // BLZ go through toPlainId, while bank and account names are stored raw.
      ensurePayer(builder);
      builder.getPayer().setIban(ZugferdConverter.toPlainId(value));
    }
  },

  /**
   * The debited account number
   */
  PAYER_ACCOUNT_NUMBER("payer-account-number", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensurePayer(builder);
      builder.getPayer().setAccountNumber(ZugferdConverter.toPlainId(value));
    }
  },

  /**
   * The credited IBAN
   */
  PAYEE_IBAN("payee-iban", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // The payee Contact is separate from the payer, so credited and debited bank data never
      // overwrite each other.
      ensurePayee(builder);
      builder.getPayee().setIban(ZugferdConverter.toPlainId(value));
    }
  },

  /**
   * The name of the credited payee
   */
  PAYEE_ACCOUNT_NAME("payee-account-name", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensurePayee(builder);
      builder.getPayee().setAccountName(value);
    }
  },

  /**
   * The credited account number
   */
  PAYEE_ACCOUNT_NUMBER("payee-account-number", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensurePayee(builder);
      builder.getPayee().setAccountNumber(ZugferdConverter.toPlainId(value));
    }
  },

  /**
   * The debited Bank identifier (BIC).
   */
  PAYER_BIC("payer-bic", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensurePayer(builder);
      builder.getPayer().setBic(ZugferdConverter.toPlainId(value));
    }
  },

  /**
   * The debited Bank identifier (BLZ).
   */
  PAYER_BLZ("payer-blz", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensurePayer(builder);
      builder.getPayer().setBankCode(ZugferdConverter.toPlainId(value));
    }
  },

  /**
   * The debited Bank.
   */
  PAYER_BANK("payer-bank", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensurePayer(builder);
      builder.getPayer().setBankName(value);
    }
  },

  /**
   * The credited Bank identifier (BIC).
   */
  PAYEE_BIC("payee-bic", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensurePayee(builder);
      builder.getPayee().setBic(ZugferdConverter.toPlainId(value));
    }
  },

  /**
   * The credited Bank identifier (BLZ).
   */
  PAYEE_BLZ("payee-blz", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensurePayee(builder);
      builder.getPayee().setBankCode(ZugferdConverter.toPlainId(value));
    }
  },

  /**
   * The credited Bank.
   */
  PAYEE_BANK("payee-bank", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      ensurePayee(builder);
      builder.getPayee().setBankName(value);
    }
  },

  /**
   * The total amount of tax for a specific tax type, rate and/or category.
   */
  TAX_CALCULATED("tax.calculated", ValueType.NUMBER) {

    // The value must pass Validator.isValidPercentage before any trade tax entry is touched. With
    // an accepted value and valid index, the calculated amount list keeps one entry: created with
    // toAmount(value, false) on first use, then updated through toAmountValue.
    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (Validator.isValidPercentage(value)) {
        // Checking indices.length first makes a call without indices do nothing instead of failing
        // on indices[0].
        if (indices.length > 0 && ensureTradeTax(builder, indices[0])) {
          // ensureTradeTax receives indices[0] as a fresh one-element varargs array, so its
          // resolved value never reaches this array; the index is resolved again here against the
          // grown list.
          indices[0] = resolveIndex(indices[0], builder.getTradeTaxes().size());

          if (builder.getTradeTaxes().get(indices[0]).getCalculatedAmount().isEmpty())
            builder.getTradeTaxes().get(indices[0]).getCalculatedAmount().add(ZugferdConverter.toAmount(value, false));
          else
            builder.getTradeTaxes().get(indices[0]).getCalculatedAmount().get(0)
                .setValue(ZugferdConverter.toAmountValue(value));
        }
      } else {
        throw new ZugferdException("The specified percent value ist not valid \"%p\".", value, 3000);
      }
    }
  },

  /**
   * The type of taxation.
   */
  TAX_TYPE("tax.type", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Checked with Validator.isTaxTypeCode before the list grows, so a rejected type adds no
      // trade tax entry.
      if (Validator.isTaxTypeCode(value)) {
        if (indices.length > 0 && ensureTradeTax(builder, indices[0])) {
          indices[0] = resolveIndex(indices[0], builder.getTradeTaxes().size());
          builder.getTradeTaxes().get(indices[0]).setTypeCode(ZugferdConverter.toTaxTypeCode(value));
        }
      } else {
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
      }
    }
  },

  /**
   * The justification of why no tax is due, e.g. &quot;Tax
   * exemption due to reverse charge&quot; or &quot;no VAT due on food&quot;.
   */
  TAX_REASON("tax.reason", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // The exemption reason has no validation; with a valid index the text is wrapped by toText
      // and set on the chosen header tax entry.
      if (indices.length > 0 && ensureTradeTax(builder, indices[0])) {
        indices[0] = resolveIndex(indices[0], builder.getTradeTaxes().size());
        builder.getTradeTaxes().get(indices[0]).setExemptionReason(ZugferdConverter.toText(value));
      }
    }
  },

  /**
   * The basis amount on which the tax is applied.
   */
  TAX_BASIS("tax.basis", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Unlike the calculated amount, the basis has no percentage check. The basis amount list
      // keeps one entry, added with toAmount and later updated through toAmountValue.
      if (indices.length > 0 && ensureTradeTax(builder, indices[0])) {
        indices[0] = resolveIndex(indices[0], builder.getTradeTaxes().size());

        if (builder.getTradeTaxes().get(indices[0]).getBasisAmount().isEmpty())
          builder.getTradeTaxes().get(indices[0]).getBasisAmount().add(ZugferdConverter.toAmount(value, false));
        else
          builder.getTradeTaxes().get(indices[0]).getBasisAmount().get(0)
              .setValue(ZugferdConverter.toAmountValue(value));
      }
    }
  },

  /**
   * The tax category code.
   */
  TAX_CATEGORY("tax.category", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // The category is validated with isTaxCategoryCode first, then converted with
      // toTaxCategoryCode and set on the chosen header tax entry.
      if (Validator.isTaxCategoryCode(value)) {
        if (indices.length > 0 && ensureTradeTax(builder, indices[0])) {
          indices[0] = resolveIndex(indices[0], builder.getTradeTaxes().size());
          builder.getTradeTaxes().get(indices[0]).setCategoryCode(ZugferdConverter.toTaxCategoryCode(value));
        }
      } else {
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
      }
    }
  },

  /**
   * The tax percent rate.
   */
  TAX_PERCENT("tax.percent", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Accepted values are converted with toPercent and set as the applicable percent; invalid
      // ones throw before the list is grown.
      if (Validator.isValidPercentage(value)) {
        if (indices.length > 0 && ensureTradeTax(builder, indices[0])) {
          indices[0] = resolveIndex(indices[0], builder.getTradeTaxes().size());
          builder.getTradeTaxes().get(indices[0]).setApplicablePercent(ZugferdConverter.toPercent(value));
        }
      } else {
        throw new ZugferdException("The specified percent value ist not valid \"%p\".", value,
            "The \"%v\" is not a valid schemeID for \"%p\".");
      }
    }
  },

  /**
   * The billing period start date.
   */
  BILLING_PERIOD_START("billing-period-start", ValueType.DATE) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // Start and end share one SpecifiedPeriodType created by whichever is applied first, so the
      // two may arrive in either order.
      if (builder.getBillingPeriod() == null)
        builder.setBillingPeriod(new SpecifiedPeriodType());
      builder.getBillingPeriod().setStartDateTime(ZugferdConverter.toDateTime(value, qualifier));
    }
  },

  /**
   * The billing period end date.
   */
  BILLING_PERIOD_END("billing-period-end", ValueType.DATE) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // Converted with toDateTime using the qualifier, like the start date.
      if (builder.getBillingPeriod() == null)
        builder.setBillingPeriod(new SpecifiedPeriodType());
      builder.getBillingPeriod().setEndDateTime(ZugferdConverter.toDateTime(value, qualifier));
    }
  },

  /**
   * Indicator whether the allowance/charge is a charge or not.
   */
  ALLOWANCE_CHARGE_INDICATOR("allowance-charge.indicator", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // Compares case-sensitively, so only exactly "true" or "false" is accepted. The index is
      // ensured before the value is checked, so a rejected value still leaves the allowance-charge
      // list grown up to the index.
      if (ensureAllowanceCharge(builder, indices)) {
        boolean isCharge;
        if ("true".equals(value))
          isCharge = true;
        else if ("false".equals(value))
          isCharge = false;
        else
          throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);

        // ensureAllowanceCharge has already written the resolved non-negative position into the
        // array, so this call returns it unchanged.
        indices[0] = resolveIndex(indices[0], builder.getAllowanceCharges().size());
        builder.getAllowanceCharges().get(indices[0]).setChargeIndicator(ZugferdConverter.toIndicator(isCharge));
      }
    }
  },

  /**
   * The amount of the allowance/charge.
   */
  ALLOWANCE_CHARGE_AMOUNT("allowance-charge.amount", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (ensureAllowanceCharge(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getAllowanceCharges().size());

        // The actual amount list keeps one entry: toAmount(value, false) creates it, toAmountValue
        // updates it on later calls.
        if (builder.getAllowanceCharges().get(indices[0]).getActualAmount().isEmpty())
          builder.getAllowanceCharges().get(indices[0]).getActualAmount().add(ZugferdConverter.toAmount(value, false));
        else
          builder.getAllowanceCharges().get(indices[0]).getActualAmount().get(0)
              .setValue(ZugferdConverter.toAmountValue(value));
      }
    }
  },

  /**
   * The reason for the allowance/charge. E.g. &quot;Service
   * fee&quot;, &quot;on time&quot;, &quot;winter discount&quot;.
   */
  ALLOWANCE_CHARGE_REASON("allowance-charge.reason", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // The reason is set through toText; a second call with the same index replaces it rather
      // than adding.
      if (ensureAllowanceCharge(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getAllowanceCharges().size());
        builder.getAllowanceCharges().get(indices[0]).setReason(ZugferdConverter.toText(value));
      }
    }
  },

  /**
   * The allowance charge tax type.
   */
  ALLOWANCE_CHARGE_TAX_TYPE("allowance-charge.tax.type", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Needs two indices: the first picks the header allowance/charge, the second a tax entry in
      // its category trade tax list, and ensureCategoryTradeTax grows both lists. Example: with no
      // allowance charges and indices {1, 0}, two empty charges are added, the second gets one
      // empty TradeTaxType, and its type code is set.
      if (Validator.isTaxTypeCode(value)) {

        if (ensureCategoryTradeTax(builder, indices)) {
          indices[0] = resolveIndex(indices[0], builder.getAllowanceCharges().size());
          indices[1] = resolveIndex(indices[1],
              builder.getAllowanceCharges().get(indices[0]).getCategoryTradeTax().size());
          builder.getAllowanceCharges().get(indices[0]).getCategoryTradeTax().get(indices[1])
              .setTypeCode(ZugferdConverter.toTaxTypeCode(value));
        }
      } else {
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
      }

    }
  },

  /**
   * The allowance charge tax category code.
   */
  ALLOWANCE_CHARGE_TAX_CATEGORY("allowance-charge.tax.category", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (Validator.isTaxCategoryCode(value)) {

        // The category code is validated before either list grows; the converted code then goes to
        // the chosen category tax entry.
        if (ensureCategoryTradeTax(builder, indices)) {
          indices[0] = resolveIndex(indices[0], builder.getAllowanceCharges().size());
          indices[1] = resolveIndex(indices[1],
              builder.getAllowanceCharges().get(indices[0]).getCategoryTradeTax().size());
          builder.getAllowanceCharges().get(indices[0]).getCategoryTradeTax().get(indices[1])
              .setCategoryCode(ZugferdConverter.toTaxCategoryCode(value));
        }
      } else {
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
      }

    }
  },

  /**
   * The allowance charge tax percent rate.
   */
  ALLOWANCE_CHARGE_TAX_PERCENT("allowance-charge.tax.percent", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (Validator.isValidPercentage(value)) {

        // Percentages are validated up front; accepted ones are converted with toPercent and set
        // on the nested tax entry.
        if (ensureCategoryTradeTax(builder, indices)) {

          indices[0] = resolveIndex(indices[0], builder.getAllowanceCharges().size());
          indices[1] = resolveIndex(indices[1],
              builder.getAllowanceCharges().get(indices[0]).getCategoryTradeTax().size());
          builder.getAllowanceCharges().get(indices[0]).getCategoryTradeTax().get(indices[1])
              .setApplicablePercent(ZugferdConverter.toPercent(value));
        }
      } else {
        throw new ZugferdException("The specified percent value ist not valid \"%p\".", value, 3000);
      }
    }
  },

  /**
   * Logistic charge description.
   */
  LOGISTIC_CHARGE_DESCRIPTION("logistic-charge.description", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // Each call appends another text to the charge's description list, so the descriptions of
      // one logistics charge accumulate.
      if (ensureLogisticCharge(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLogisticsCharges().size());
        builder.getLogisticsCharges().get(indices[0]).getDescription().add(ZugferdConverter.toText(value));
      }
    }
  },

  /**
   * Logistic charge amount.
   */
  LOGISTIC_CHARGE_AMOUNT("logistic-charge.amount", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      if (ensureLogisticCharge(builder, indices)) {

        // The size is read only after ensureLogisticCharge has grown the list and resolved
        // indices[0], so the resolve below leaves the position unchanged.
        int size = builder.getLogisticsCharges().size();
        indices[0] = resolveIndex(indices[0], size);

        // One applied amount per charge: added with toAmount on first use, updated through
        // toAmountValue afterwards.
        if (builder.getLogisticsCharges().get(indices[0]).getAppliedAmount().isEmpty())
          builder.getLogisticsCharges().get(indices[0]).getAppliedAmount()
              .add(ZugferdConverter.toAmount(value, false));
        else
          builder.getLogisticsCharges().get(indices[0]).getAppliedAmount().get(0)
              .setValue(ZugferdConverter.toAmountValue(value));
      }
    }
  },

  /**
   * The logistic charge tax type.
   */
  LOGISTIC_CHARGE_TAX_TYPE("logistic-charge.tax.type", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (Validator.isTaxTypeCode(value)) {

        // ensureLogisticTradeTax needs two indices and grows both the logistics charge list and
        // that charge's applied trade tax list before the type code is set.
        if (ensureLogisticTradeTax(builder, indices)) {

          indices[0] = resolveIndex(indices[0], builder.getLogisticsCharges().size());
          indices[1] = resolveIndex(indices[1], builder.getLogisticsCharges().get(indices[0]).getDescription().size());

          builder.getLogisticsCharges().get(indices[0]).getAppliedTradeTax().get(indices[1])
              .setTypeCode(ZugferdConverter.toTaxTypeCode(value));
        }
      } else {
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
      }

    }
  },

  /**
   * The logistic charge tax category code.
   */
  LOGISTIC_CHARGE_TAX_CATEGORY("logistic-charge.tax.category", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (Validator.isTaxCategoryCode(value)) {

        // The category is validated first; with a valid index pair the converted code is set on
        // the charge's applied tax entry.
        if (ensureLogisticTradeTax(builder, indices)) {

          indices[0] = resolveIndex(indices[0], builder.getLogisticsCharges().size());
          indices[1] = resolveIndex(indices[1], builder.getLogisticsCharges().get(indices[0]).getDescription().size());

          builder.getLogisticsCharges().get(indices[0]).getAppliedTradeTax().get(indices[1])
              .setCategoryCode(ZugferdConverter.toTaxCategoryCode(value));
        }
      } else {
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
      }

    }
  },

  /**
   * The logistic charge tax percent rate.
   */
  LOGISTIC_CHARGE_TAX_PERCENT("logistic-charge.tax.percent", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (Validator.isValidPercentage(value)) {

        // An invalid percentage throws before any logistics charge is created; an accepted one is
        // converted with toPercent.
        if (ensureLogisticTradeTax(builder, indices)) {

          indices[0] = resolveIndex(indices[0], builder.getLogisticsCharges().size());
          indices[1] = resolveIndex(indices[1], builder.getLogisticsCharges().get(indices[0]).getDescription().size());

          builder.getLogisticsCharges().get(indices[0]).getAppliedTradeTax().get(indices[1])
              .setApplicablePercent(ZugferdConverter.toPercent(value));
        }
      } else {
        throw new ZugferdException("The specified percent value ist not valid \"%p\".", value, 3000);
      }
    }
  },

  /**
   * Payment terms description, e.g. &quot;Payment
   * instantly&quot;, &quot;Two weeks&quot;, &quot;5% cash discount,
   * netto&quot;.
   */
  PAYMENT_TERMS_DESCRIPTION("payment-terms.description", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // Each call appends a text to the chosen payment terms' description list, so several
      // descriptions can be attached to the same terms.
      if (ensurePaymentTerms(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getPaymentTerms().size());
        builder.getPaymentTerms().get(indices[0]).getDescription().add(ZugferdConverter.toText(value));
      }
    }
  },

  /**
   * The payment terms due date.
   */
  PAYMENT_TERMS_DUE_DATE("payment-terms.due-date", ValueType.DATE) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // The due date is converted with toDateTime using the qualifier and set, so the last call
      // for an index wins.
      if (ensurePaymentTerms(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getPaymentTerms().size());
        builder.getPaymentTerms().get(indices[0]).setDueDateDateTime(ZugferdConverter.toDateTime(value, qualifier));
      }
    }
  },

  /**
   * The header total line total amount.
   */
  LINE_TOTAL("line-total", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // ensureTotals creates the Totals holder on first use. Every header total below is stored
      // through toAmount(value, false), the same conversion as the header allowance and tax
      // amounts.
      ensureTotals(builder);
      builder.getTotals().setLineTotal(ZugferdConverter.toAmount(value, false));
    }
  },

  /**
   * The header total charge total amount.
   */
  CHARGE_TOTAL("charge-total", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // Shares the Totals object with the other total fields, so totals may be applied in any
      // order.
      ensureTotals(builder);
      builder.getTotals().setChargeTotal(ZugferdConverter.toAmount(value, false));
    }
  },

  /**
   * The header total allowance total amount.
   */
  ALLOWANCE_TOTAL("allowance-total", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      ensureTotals(builder);
      builder.getTotals().setAllowanceTotal(ZugferdConverter.toAmount(value, false));
    }
  },

  /**
   * The header total tax basis total amount.
   */
  TAX_BASIS_TOTAL("tax-basis-total", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      ensureTotals(builder);
      builder.getTotals().setTaxBasisTotal(ZugferdConverter.toAmount(value, false));
    }
  },

  /**
   * The header total tax total amount.
   */
  TAX_TOTAL("tax-total", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // Only the tax total on Totals is set; the per-rate tax amounts live in the trade tax list
      // instead.
      ensureTotals(builder);
      builder.getTotals().setTaxTotal(ZugferdConverter.toAmount(value, false));
    }
  },

  /**
   * The header total grand total amount.
   */
  GRAND_TOTAL("grand-total", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      ensureTotals(builder);
      builder.getTotals().setGrandTotal(ZugferdConverter.toAmount(value, false));
    }
  },

  /**
   * The header total prepaid total amount.
   */
  PREPAID_TOTAL("prepaid-total", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      ensureTotals(builder);
      builder.getTotals().setPrepaidTotal(ZugferdConverter.toAmount(value, false));
    }
  },

  /**
   * The header total amount due of this invoice.
   */
  DUE_PAYABLE("due-payable", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // Each total is replaced by a new toAmount result, so repeated calls keep the last value.
      ensureTotals(builder);
      builder.getTotals().setDuePayable(ZugferdConverter.toAmount(value, false));
    }
  },

  /***************************************************************************************************************************
   * ITEM NOTE
   ****************************************************************************************************************************/

  /**
   * The content of a note of an item.
   */
  ITEM_NOTE_CONTENT("item.note.content", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Two indices: the line item, then the note within that item. ensureItemNote grows both
      // lists, so indices {0, 2} on an invoice with no items create one LineItem with three notes,
      // and the text is appended to the content of the third.
      if (ensureItemNote(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        indices[1] = resolveIndex(indices[1], builder.getLineItems().get(indices[0]).getNotes().size());
        builder.getLineItems().get(indices[0]).getNotes().get(indices[1]).getContent()
            .add(ZugferdConverter.toText(value));
      }
    }
  },

  /***************************************************************************************************************************
   * ITEM PRICE
   ****************************************************************************************************************************/

  /**
   * The item gross price amount.
   */
  ITEM_GROSS_PRICE_AMOUNT("item.gross-price-amount", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // ensureItemPrice creates the line item and its gross TradePriceType when missing. The
      // charge amount list keeps one entry, created with toAmount(value, true) and updated through
      // toPriceValue; all price amounts here use this pair, while header amounts pass false and
      // use toAmountValue.
      if (ensureItemPrice(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());

        if (builder.getLineItems().get(indices[0]).getGrossPrice().getChargeAmount().isEmpty())
          builder.getLineItems().get(indices[0]).getGrossPrice().getChargeAmount()
              .add(ZugferdConverter.toAmount(value, true));
        else
          builder.getLineItems().get(indices[0]).getGrossPrice().getChargeAmount().get(0)
              .setValue(ZugferdConverter.toPriceValue(value));
      }
    }
  },

  /**
   * The item gross price quantity.
   */
  ITEM_GROSS_PRICE_QUANTITY("item.gross-price-quantity", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (ensureItemPrice(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        // Quantity value and unit share one basis quantity: whichever field comes first creates it
        // with the other half null, and the second fills in only its own half, so value and unit
        // may be applied in either order.
        if (builder.getLineItems().get(indices[0]).getGrossPrice().getBasisQuantity() == null)
          builder.getLineItems().get(indices[0]).getGrossPrice()
              .setBasisQuantity(ZugferdConverter.toQuantity(value, null));
        else
          builder.getLineItems().get(indices[0]).getGrossPrice().getBasisQuantity()
              .setValue(ZugferdConverter.toQuantityValue(value));
      }
    }
  },

  /**
   * The item gross price quantity unit.
   */
  ITEM_GROSS_PRICE_QUANTITY_UNIT("item.gross-price-quantity-unit", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // A unit is accepted if it passes either isUnitCode or isTwoLetterCode; the check runs
      // before any line item or price is created.
      if (!Validator.isUnitCode(value) && !Validator.isTwoLetterCode(value)) {
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
      }

      if (ensureItemPrice(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        if (builder.getLineItems().get(indices[0]).getGrossPrice().getBasisQuantity() == null)
          builder.getLineItems().get(indices[0]).getGrossPrice()
              .setBasisQuantity(ZugferdConverter.toQuantity(null, value));
        else
          builder.getLineItems().get(indices[0]).getGrossPrice().getBasisQuantity().setUnitCode(value);
      }
    }
  },

  /**
   * Indicator whether the allowance/charge of the item gross price is a charge
   * or not.
   */
  ITEM_GROSS_PRICE_ALLOWANCE_CHARGE_INDICATOR("item.gross-price-allowance-charge.indicator",
      ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // Item allowances and charges sit on the gross price: ensureItemAllowanceCharge goes through
      // ensureItemPrice, so these fields also create the gross price. The match is case-sensitive,
      // and it runs after the lists have grown.
      if (ensureItemAllowanceCharge(builder, indices)) {
        boolean isCharge;
        if ("true".equals(value))
          isCharge = true;
        else if ("false".equals(value))
          isCharge = false;
        else
          throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);

        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        indices[1] = resolveIndex(indices[1],
            builder.getLineItems().get(indices[0]).getGrossPrice().getAppliedTradeAllowanceCharge().size());
        builder.getLineItems().get(indices[0]).getGrossPrice().getAppliedTradeAllowanceCharge().get(indices[1])
            .setChargeIndicator(ZugferdConverter.toIndicator(isCharge));
      }
    }
  },

  /**
   * The amount of the item gross price allowance/charge.
   */
  ITEM_GROSS_PRICE_ALLOWANCE_CHARGE_AMOUNT("item.gross-price-allowance-charge.amount", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (ensureItemAllowanceCharge(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        indices[1] = resolveIndex(indices[1],
            builder.getLineItems().get(indices[0]).getGrossPrice().getAppliedTradeAllowanceCharge().size());

        // One actual amount per item allowance/charge, created with toAmount(value, true) and
        // updated through toPriceValue, the same pair used for item prices.
        if (builder.getLineItems().get(indices[0]).getGrossPrice().getAppliedTradeAllowanceCharge().get(indices[1])
            .getActualAmount().isEmpty())
          builder.getLineItems().get(indices[0]).getGrossPrice().getAppliedTradeAllowanceCharge().get(indices[1])
              .getActualAmount().add(ZugferdConverter.toAmount(value, true));
        else
          builder.getLineItems().get(indices[0]).getGrossPrice().getAppliedTradeAllowanceCharge().get(indices[1])
              .getActualAmount().get(0).setValue(ZugferdConverter.toPriceValue(value));
      }
    }
  },

  /**
   * The reason for the item gross price allowance/charge.
   * E.g. &quot;Service fee&quot;, &quot;on time&quot;, &quot;winter discount&quot;.
   */
  ITEM_GROSS_PRICE_ALLOWANCE_CHARGE_REASON("item.gross-price-allowance-charge.reason", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // The reason is wrapped by toText and set on the allowance/charge chosen by the second
      // index.
      if (ensureItemAllowanceCharge(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        indices[1] = resolveIndex(indices[1],
            builder.getLineItems().get(indices[0]).getGrossPrice().getAppliedTradeAllowanceCharge().size());
        builder.getLineItems().get(indices[0]).getGrossPrice().getAppliedTradeAllowanceCharge().get(indices[1])
            .setReason(ZugferdConverter.toText(value));
      }
    }
  },

  /**
   * The item net price amount.
   */
  ITEM_NET_PRICE_AMOUNT("item.net-price-amount", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Same shape as the gross price amount, but on the separate net TradePriceType that
      // ensureItemNetPrice creates, so gross and net values never overwrite each other.
      if (ensureItemNetPrice(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());

        if (builder.getLineItems().get(indices[0]).getNetPrice().getChargeAmount().isEmpty())
          builder.getLineItems().get(indices[0]).getNetPrice().getChargeAmount()
              .add(ZugferdConverter.toAmount(value, true));
        else
          builder.getLineItems().get(indices[0]).getNetPrice().getChargeAmount().get(0)
              .setValue(ZugferdConverter.toPriceValue(value));
      }
    }
  },

  /**
   * The item net price quantity.
   */
  ITEM_NET_PRICE_QUANTITY("item.net-price-quantity", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (ensureItemNetPrice(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());

        // The net basis quantity is shared with the unit field below; the first of the two creates
        // it.
        if (builder.getLineItems().get(indices[0]).getNetPrice().getBasisQuantity() == null)
          builder.getLineItems().get(indices[0]).getNetPrice()
              .setBasisQuantity(ZugferdConverter.toQuantity(value, null));
        else
          builder.getLineItems().get(indices[0]).getNetPrice().getBasisQuantity()
              .setValue(ZugferdConverter.toQuantityValue(value));
      }
    }
  },

  /**
   * The item net price quantity unit.
   */
  ITEM_NET_PRICE_QUANTITY_UNIT("item.net-price-quantity-unit", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (!Validator.isUnitCode(value) && !Validator.isTwoLetterCode(value)) {
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
      }

      // Validation happens before ensureItemNetPrice, so a rejected unit creates no line item or
      // net price.
      if (ensureItemNetPrice(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        if (builder.getLineItems().get(indices[0]).getNetPrice().getBasisQuantity() == null)
          builder.getLineItems().get(indices[0]).getNetPrice()
              .setBasisQuantity(ZugferdConverter.toQuantity(null, value));
        else
          builder.getLineItems().get(indices[0]).getNetPrice().getBasisQuantity().setUnitCode(value);
      }
    }
  },

  /***************************************************************************************************************************
   * ITEM LINE
   ****************************************************************************************************************************/

  /**
   * The item billed quantity.
   */
  ITEM_BILLED_QUANTITY("item.billed-quantity", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // The billed quantity sits on the line item itself, not on a price, and follows the same
      // create-or-update rule for value and unit.
      if (ensureItem(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        if (builder.getLineItems().get(indices[0]).getBilledQuantity() == null)
          builder.getLineItems().get(indices[0]).setBilledQuantity(ZugferdConverter.toQuantity(value, null));
        else
          builder.getLineItems().get(indices[0]).getBilledQuantity()
              .setValue(ZugferdConverter.toQuantityValue(value));
      }
    }
  },

  /**
   * The item billed quantity unit.
   */
  ITEM_BILLED_QUANTITY_UNIT("item.billed-quantity-unit", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (!Validator.isUnitCode(value) && !Validator.isTwoLetterCode(value))
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);

      if (ensureItem(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        // A null billed quantity is created with only the unit; an existing one keeps its value
        // and gets the new unit code.
        if (builder.getLineItems().get(indices[0]).getBilledQuantity() == null)
          builder.getLineItems().get(indices[0]).setBilledQuantity(ZugferdConverter.toQuantity(null, value));
        else
          builder.getLineItems().get(indices[0]).getBilledQuantity().setUnitCode(value);
      }
    }
  },

  /**
   * The type of taxation of an item.
   */
  ITEM_TAX_TYPE("item.tax.type", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // The second index selects an entry in the line item's own trade tax list, independent of
      // the header trade taxes; the type is validated before either list grows.
      if (Validator.isTaxTypeCode(value)) {
        if (ensureItemTradeTax(builder, indices)) {
          indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
          indices[1] = resolveIndex(indices[1], builder.getLineItems().get(indices[0]).getTradeTaxes().size());

          builder.getLineItems().get(indices[0]).getTradeTaxes().get(indices[1])
              .setTypeCode(ZugferdConverter.toTaxTypeCode(value));
        }
      } else {
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
      }
    }
  },

  /**
   * The justification of why no tax is due, e.g.
   * &quot;Tax exemption due to reverse charge&quot; or &quot;no VAT due on
   * food&quot;.
   */
  ITEM_TAX_REASON("item.tax.reason", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // No validation; with a valid index pair the exemption text is set through toText on the
      // item's tax entry.
      if (ensureItemTradeTax(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        indices[1] = resolveIndex(indices[1], builder.getLineItems().get(indices[0]).getTradeTaxes().size());

        builder.getLineItems().get(indices[0]).getTradeTaxes().get(indices[1])
            .setExemptionReason(ZugferdConverter.toText(value));
      }
    }
  },

  /**
   * The tax category code.
   */
  ITEM_TAX_CATEGORY("item.tax.category", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Categories are validated with isTaxCategoryCode before any item or tax entry is created.
      if (Validator.isTaxCategoryCode(value)) {
        if (ensureItemTradeTax(builder, indices)) {
          indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
          indices[1] = resolveIndex(indices[1], builder.getLineItems().get(indices[0]).getTradeTaxes().size());

          builder.getLineItems().get(indices[0]).getTradeTaxes().get(indices[1])
              .setCategoryCode(ZugferdConverter.toTaxCategoryCode(value));
        }
      } else {
        throw new ZugferdException("\"%v\" is not a valid value for \"%p\".", value, getKey(), 3000);
      }
    }
  },

  /**
   * The tax percent rate.
   */
  ITEM_TAX_PERCENT("item.tax.percent", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Accepted percentages are converted with toPercent and set on the item's tax entry chosen
      // by the second index.
      if (Validator.isValidPercentage(value)) {
        if (ensureItemTradeTax(builder, indices)) {
          indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
          indices[1] = resolveIndex(indices[1], builder.getLineItems().get(indices[0]).getTradeTaxes().size());

          builder.getLineItems().get(indices[0]).getTradeTaxes().get(indices[1])
              .setApplicablePercent(ZugferdConverter.toPercent(value));
        }
      } else {
        throw new ZugferdException("The specified percent value ist not valid \"%p\".", value, 3000);
      }
    }
  },

  /**
   * The item line total amount.
   */
  ITEM_LINE_TOTAL("item.line-total", ValueType.NUMBER) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {

      // Only one index is needed; the line total is replaced on each call with a new
      // toAmount(value, false) result.
      if (ensureItem(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        builder.getLineItems().get(indices[0]).setLineTotal(ZugferdConverter.toAmount(value, false));
      }
    }
  },

  /***************************************************************************************************************************
   * ITEM PRODUCT
   ****************************************************************************************************************************/

  /**
   * The Product global ID.
   */
  ITEM_GLOBAL_ID("item.global-id", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // ensureItemGlobalId creates the line item's Product when missing; the seller ID, buyer ID,
      // name and description fields use it too. The global ID is created with a null first
      // argument or, when present, has only its value changed.
      if (ensureItemGlobalId(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        if (builder.getLineItems().get(indices[0]).getProduct().getGlobalId() == null)
          builder.getLineItems().get(indices[0]).getProduct().setGlobalId(ZugferdConverter.toId(null, value));
        else
          builder.getLineItems().get(indices[0]).getProduct().getGlobalId().setValue(value);
      }
    }
  },

  /**
   * The Product global ID type.
   */
  ITEM_GLOBAL_ID_TYPE("item.global-id-type", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // The scheme must pass isFourDigitCode. ID and scheme share one IDType, created by whichever
      // field comes first with toId(null, value) or toId(value, null), so the two fields may be
      // applied in either order.
      if (Validator.isFourDigitCode(value)) {
        if (ensureItemGlobalId(builder, indices)) {
          indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
          if (builder.getLineItems().get(indices[0]).getProduct().getGlobalId() == null)
            builder.getLineItems().get(indices[0]).getProduct().setGlobalId(ZugferdConverter.toId(value, null));
          else
            builder.getLineItems().get(indices[0]).getProduct().getGlobalId().setSchemeID(value);
        }
      } else {
        throw new ZugferdException("The \"%v\" is not a valid schemeID for \"%p\".", value, getKey(), 3000);
      }
    }
  },

  /**
   * The Product seller ID.
   */
  ITEM_SELLER_ID("item.seller-id", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Each call sets a new IDType built by toId, unlike the global ID, whose existing object is
      // updated in place.
      if (ensureItemGlobalId(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        builder.getLineItems().get(indices[0]).getProduct().setSellerId(ZugferdConverter.toId(null, value));
      }
    }
  },

  /**
   * The Product buyer ID.
   */
  ITEM_BUYER_ID("item.buyer-id", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (ensureItemGlobalId(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        builder.getLineItems().get(indices[0]).getProduct().setBuyerId(ZugferdConverter.toId(null, value));
      }
    }
  },

  /**
   * The Product name.
   */
  ITEM_NAME("item.name", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      // Name and description are stored as raw strings on the Product.
      if (ensureItemGlobalId(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        builder.getLineItems().get(indices[0]).getProduct().setName(value);
      }
    }
  },

  /**
   * The Product long description.
   */
  ITEM_DESCRIPTION("item.description", ValueType.TEXT) {

    @Override
    public void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException {
      if (ensureItemGlobalId(builder, indices)) {
        indices[0] = resolveIndex(indices[0], builder.getLineItems().size());
        builder.getLineItems().get(indices[0]).getProduct().setDescription(value);
      }
    }
  };

  /**
   * Exclusive upper bound for non-negative indices. Because the ensure helpers append empty
   * entries up to a non-negative index, one call can add at most one million entries to a list.
   */
  private static final int maxIndex = 1000000;
  /**
   * Read only by isIndexValid.
   */
  private static int getMaxIndex() {
    return maxIndex;
  }

  /**
   * The string by which callers address the field, set once in the constructor.
   */
  private String key;
  /**
   * Format of the value as declared per constant; no apply method reads it, it is only exposed
   * through getType.
   */
  private ValueType type;

  /**
   * Creates the type.
   * 
   * @param key The key for the field.
   * @param type The ValueType.
   */
  private InvoiceField(String key, ValueType type) {
    this.key = key;
    this.type = type;
  }

  /**
   * The ValueType.
   */
  public ValueType getType() {
    return type;
  }

  /**
   * The InvoiceField key / name.
   */
  public String getKey() {
    return key;
  }

  /**
   * Applies the value to the InvoiceBuilder.
   * 
   * @param builder The InvoiceBuilder.
   * @param value The value of the field.
   * @param qualifier The qualifier or <code>null</code> for none.
   * @param indices The optional indices for fields which support multiple values (e.g. notes).
   * @throws ZugferdException Throws exception if given data is not valid.
   */
  public abstract void apply(InvoiceBuilder builder, String value, String qualifier, int... indices) throws ZugferdException;

  /**
   * ValueTypes for the InvoiceField values. This type specifies the format of the value.
   */
  public static enum ValueType {

    /**
     * Number type.
     */
    NUMBER,
    /**
     * Date type.
     */
    DATE,
    /**
     * String type.
     */
    TEXT
  }

  // Adds empty notes until the given (possibly negative) index exists.
  private static boolean ensureNote(InvoiceBuilder builder, int index) {

    // Unlike the other ensure helpers, this one takes the index by value, so callers resolve it
    // again themselves after growth.
    int size = builder.getNotes().size();

    if (isIndexValid(index, size)) {

      int resolved = resolveIndex(index, size);

      // Example: with two notes and index 4, resolved is 4 and three NoteType objects are added,
      // covering positions 0 to 4; with index -1 it resolves to 1, which already exists, so
      // nothing is added.
      while (resolved > builder.getNotes().size() - 1)
        builder.getNotes().add(new NoteType());

      return true;
    }

    return false;
  }

  /**
   * Writes the resolved position back into indices[0], so a caller passing its own array sees a
   * non-negative index; the header tax fields pass a single int, which Java wraps in a new array.
   */
  private static boolean ensureTradeTax(InvoiceBuilder builder, int... indices) {

    int size = builder.getTradeTaxes().size();

    if (indices.length > 0 && isIndexValid(indices[0], size)) {

      indices[0] = resolveIndex(indices[0], size);

      while (indices[0] > builder.getTradeTaxes().size() - 1) {
        builder.getTradeTaxes().add(new TradeTaxType());
      }
      return true;
    }

    return false;
  }

  private static boolean ensureCategoryTradeTax(InvoiceBuilder builder, int... indices) {

    // Checked before the outer list is touched, so a call with a single index adds no allowance
    // charge either.
    if (indices.length < 2) {
      return false;
    }

    // ensureAllowanceCharge grows the outer list and resolves indices[0] in place; resolving again
    // against the possibly larger size leaves the non-negative value unchanged.
    if (ensureAllowanceCharge(builder, indices)) {

      int size = builder.getAllowanceCharges().size();
      indices[0] = resolveIndex(indices[0], size);
      size = builder.getAllowanceCharges().get(indices[0]).getCategoryTradeTax().size();

      // The inner index is checked against the inner list, so -1 refers to the last existing tax
      // entry of that charge and fails when there is none. A failure here returns false even
      // though the outer list may already have grown.
      if (isIndexValid(indices[1], size)) {
        indices[1] = resolveIndex(indices[1], size);

        while (indices[1] > builder.getAllowanceCharges().get(indices[0]).getCategoryTradeTax().size() - 1) {
          builder.getAllowanceCharges().get(indices[0]).getCategoryTradeTax().add(new TradeTaxType());
        }
        return true;
      }
    }

    return false;
  }

  private static boolean ensureAllowanceCharge(InvoiceBuilder builder, int... indices) {

    int size = builder.getAllowanceCharges().size();

    // Shared by every header allowance/charge field and by ensureCategoryTradeTax, so all of them
    // agree on how the outer position is resolved.
    if (indices.length > 0 && isIndexValid(indices[0], size)) {

      indices[0] = resolveIndex(indices[0], size);

      while (indices[0] > builder.getAllowanceCharges().size() - 1) {
        builder.getAllowanceCharges().add(new TradeAllowanceChargeType());
      }
      return true;
    }

    return false;
  }

  private static boolean ensureLogisticTradeTax(InvoiceBuilder builder, int... indices) {

    if (indices.length < 2) {
      return false;
    }

    // Grows the logistics charge list through ensureLogisticCharge first, then the applied trade
    // tax list of the chosen charge, in the same way as the allowance-charge variant.
    if (ensureLogisticCharge(builder, indices)) {

      int size = builder.getLogisticsCharges().size();
      indices[0] = resolveIndex(indices[0], size);
      size = builder.getLogisticsCharges().get(indices[0]).getAppliedTradeTax().size();

      // A negative inner index counts from the end of the charge's applied trade tax list; with an
      // empty list every negative index fails.
      if (isIndexValid(indices[1], size)) {
        indices[1] = resolveIndex(indices[1], size);

        while (indices[1] > builder.getLogisticsCharges().get(indices[0]).getAppliedTradeTax().size() - 1) {
          builder.getLogisticsCharges().get(indices[0]).getAppliedTradeTax().add(new TradeTaxType());
        }
        return true;
      }
    }

    return false;
  }

  private static boolean ensureLogisticCharge(InvoiceBuilder builder, int... indices) {

    int size = builder.getLogisticsCharges().size();

    // Used directly by the description and amount fields and indirectly by the logistics tax
    // fields.
    if (indices.length > 0 && isIndexValid(indices[0], size)) {

      indices[0] = resolveIndex(indices[0], size);

      while (indices[0] > builder.getLogisticsCharges().size() - 1) {
        builder.getLogisticsCharges().add(new LogisticsServiceChargeType());
      }
      return true;
    }

    return false;
  }

  private static boolean ensurePaymentTerms(InvoiceBuilder builder, int... indices) {

    int size = builder.getPaymentTerms().size();
    // Grows the payment terms list with empty TradePaymentTermsType entries up to a non-negative
    // index.
    if (indices.length > 0 && isIndexValid(indices[0], size)) {

      indices[0] = resolveIndex(indices[0], size);

      while (indices[0] > builder.getPaymentTerms().size() - 1) {
        builder.getPaymentTerms().add(new TradePaymentTermsType());
      }
      return true;
    }

    return false;
  }

  private static boolean ensureItemNote(InvoiceBuilder builder, int... indices) {

    // Item notes need both an item index and a note index; with fewer, no line item is created.
    if (indices.length < 2) {
      return false;
    }

    if (ensureItem(builder, indices)) {

      int size = builder.getLineItems().size();
      indices[0] = resolveIndex(indices[0], size);
      // The note index is resolved against that item's own note list, so -1 means its last
      // existing note.
      size = builder.getLineItems().get(indices[0]).getNotes().size();

      if (isIndexValid(indices[1], size)) {
        indices[1] = resolveIndex(indices[1], size);

        while (indices[1] > builder.getLineItems().get(indices[0]).getNotes().size() - 1) {
          builder.getLineItems().get(indices[0]).getNotes().add(new NoteType());
        }
        return true;
      }
    }

    return false;
  }

  /**
   * Base of every line item helper; the new LineItem objects are added empty and filled later by
   * the individual fields.
   */
  private static boolean ensureItem(InvoiceBuilder builder, int... indices) {

    int size = builder.getLineItems().size();

    if (indices.length > 0 && isIndexValid(indices[0], size)) {

      indices[0] = resolveIndex(indices[0], size);

      while (indices[0] > builder.getLineItems().size() - 1) {
        builder.getLineItems().add(new LineItem());
      }
      return true;
    }

    return false;
  }

  private static boolean ensureItemAllowanceCharge(InvoiceBuilder builder, int... indices) {

    if (indices.length < 2) {
      return false;
    }

    // Going through ensureItemPrice means the gross price exists before its allowance/charge list
    // is read.
    if (ensureItemPrice(builder, indices)) {

      int size = builder.getLineItems().size();
      indices[0] = resolveIndex(indices[0], size);
      size = builder.getLineItems().get(indices[0]).getGrossPrice().getAppliedTradeAllowanceCharge().size();

      if (isIndexValid(indices[1], size)) {
        indices[1] = resolveIndex(indices[1], size);

        // Appends empty TradeAllowanceChargeType entries to the gross price until the second index
        // exists.
        while (indices[1] > builder.getLineItems().get(indices[0]).getGrossPrice().getAppliedTradeAllowanceCharge()
            .size() - 1) {
          builder.getLineItems().get(indices[0]).getGrossPrice().getAppliedTradeAllowanceCharge()
              .add(new TradeAllowanceChargeType());
        }
        return true;
      }
    }

    return false;
  }

  private static boolean ensureItemPrice(InvoiceBuilder builder, int... indices) {

    // Creates only the gross price; the net price has its own helper, so applying a gross field
    // never creates a net price.
    if (indices.length > 0 && ensureItem(builder, indices)) {

      indices[0] = resolveIndex(indices[0], builder.getLineItems().size());

      if (builder.getLineItems().get(indices[0]).getGrossPrice() == null) {
        builder.getLineItems().get(indices[0]).setGrossPrice(new TradePriceType());
      }
      return true;
    }

    return false;
  }

  private static boolean ensureItemNetPrice(InvoiceBuilder builder, int... indices) {

    if (indices.length > 0 && ensureItem(builder, indices)) {

      indices[0] = resolveIndex(indices[0], builder.getLineItems().size());

      // A missing net price is created empty; an existing one is kept with its amount and
      // quantity.
      if (builder.getLineItems().get(indices[0]).getNetPrice() == null) {
        builder.getLineItems().get(indices[0]).setNetPrice(new TradePriceType());
      }
      return true;
    }

    return false;
  }

  private static boolean ensureItemTradeTax(InvoiceBuilder builder, int... indices) {

    if (indices.length < 2) {
      return false;
    }

    // Grows the line item list, then the chosen item's trade tax list, returning false when either
    // index is rejected.
    if (ensureItem(builder, indices)) {

      int size = builder.getLineItems().size();
      indices[0] = resolveIndex(indices[0], size);
      size = builder.getLineItems().get(indices[0]).getTradeTaxes().size();

      if (isIndexValid(indices[1], size)) {
        indices[1] = resolveIndex(indices[1], size);

        while (indices[1] > builder.getLineItems().get(indices[0]).getTradeTaxes().size() - 1) {
          builder.getLineItems().get(indices[0]).getTradeTaxes().add(new TradeTaxType());
        }
        return true;
      }
    }

    return false;
  }

  private static boolean ensureItemGlobalId(InvoiceBuilder builder, int... indices) {

    if (indices.length > 0 && ensureItem(builder, indices)) {

      indices[0] = resolveIndex(indices[0], builder.getLineItems().size());

      // Only creates the Product when it is missing, so fields applied earlier to the same item
      // stay in place.
      if (builder.getLineItems().get(indices[0]).getProduct() == null) {
        builder.getLineItems().get(indices[0]).setProduct(new Product());
      }
      return true;
    }

    return false;
  }

  private static void ensureSellerAddress(InvoiceBuilder builder) {
    // Creates the seller first so the address can be attached; each address helper calls its party
    // helper before reading getAddress.
    ensureSeller(builder);
    if (builder.getSeller().getAddress() == null)
      builder.getSeller().setAddress(new TradeAddressType());
  }

  private static void ensureSeller(InvoiceBuilder builder) {
    if (builder.getSeller() == null)
      builder.setSeller(new Party());
  }

  private static void ensureBuyerAddress(InvoiceBuilder builder) {
    ensureBuyer(builder);
    if (builder.getBuyer().getAddress() == null)
      builder.getBuyer().setAddress(new TradeAddressType());
  }

  private static void ensureBuyer(InvoiceBuilder builder) {
    if (builder.getBuyer() == null)
      builder.setBuyer(new Party());
  }

  private static void ensureInvoiceeAddress(InvoiceBuilder builder) {
    ensureInvoicee(builder);
    if (builder.getInvoicee().getAddress() == null)
      builder.getInvoicee().setAddress(new TradeAddressType());
  }

  private static void ensureInvoicee(InvoiceBuilder builder) {
    if (builder.getInvoicee() == null)
      builder.setInvoicee(new Party());
  }

  /**
   * The payee and payer helpers create Contact objects, where seller, buyer and invoicee use
   * Party.
   */
  private static void ensurePayee(InvoiceBuilder builder) {
    if (builder.getPayee() == null)
      builder.setPayee(new Contact());
  }

  private static void ensurePayer(InvoiceBuilder builder) {
    if (builder.getPayer() == null)
      builder.setPayer(new Contact());
  }

  /**
   * Creates the Totals holder shared by all header total fields.
   */
  private static void ensureTotals(InvoiceBuilder builder) {
    if (builder.getTotals() == null)
      builder.setTotals(new Totals());
  }

  // A non-negative index is valid below the maximum; a negative one counts back from the end of the list.
  private static boolean isIndexValid(int index, int size) {
    // Any non-negative index below the cap is accepted whatever the size, because the ensure
    // helpers grow the list to reach it.
    if (index >= 0 && index < getMaxIndex()) {
      return true;
    }

    // For a negative index, size + index must land inside the list: size 3 accepts -1 to -3,
    // giving 2 to 0, and rejects -4; an empty list rejects every negative index. An index at or
    // above the cap also ends up here, where the sum is at least size or overflows to a negative
    // number, so it fails.
    int decIndex = size + index;
    if (decIndex < size && decIndex >= 0) {
      return true;
    }
    return false;
  }

  // Turns a negative index into a position counted from the end of the list.
  private static int resolveIndex(int index, int size) {
    // Does no bounds check and leaves non-negative input unchanged, which is why apply methods can
    // call it again on positions an ensure helper has already resolved. Example: size 5 and index
    // -2 give 3.
    return index < 0 ? (size + index) : index;
  }
}
