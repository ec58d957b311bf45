package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.api.Api;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.cli.ClientCodeGenerator;

public class JavaGenerator extends JavaGeneratorBase {
  private final static String clientPackageName = "com.dallator.pdfreactor.webservice.client";

  @Override
  protected void writePackageName() {
    output.append(clientPackageName);
  }

  /**
   * Left empty, so the client Configuration carries no Generated annotation or banner.
   */
  @Override
  protected void appendGeneratedAnnotation() {
  }

	@Override
  protected void writeComplexType(ComplexType complexType) {
    // Java-API-only or unnamed types are skipped before the shared base writes anything.
    if (complexType.getType() == null || complexType.getType().length() == 0
        || complexType.getApi() == Api.JAVA) {
      return;
    }
    super.writeComplexType(complexType);
  }

  @Override
  protected void writeEnumFooter() {
  }

  @Override
  protected void writeSimpleProperty(String name, boolean required) {
  }

  @Override
  protected void writeComplexTypeFooter(ComplexType type) {
  }

  @Override
  protected void writeClassFooter() {
  }

  @Override
  protected void writeEndOfFile() {
  }

  @Override
  protected boolean isJavaOnlyIncluded() {
    return false;
  }

	@Override
	protected boolean isInternalName(String name) {
		return internalNames.contains(name);
	}

  @Override
  protected String getOutputFileName() {
    return "Configuration.java";
  }

  @Override
  protected String getApiName() {
    return ClientCodeGenerator.productName;
  }
}
