/*
 * Adapts the base Java generator to write Configuration.java in the client package. It leaves the
 * import, annotation, expose, argument and class-suffix hooks empty. It also skips unnamed and
 * Java-API complex types, excludes internal names, and adds three client properties to the
 * property pass.
 */
package com.dallator.pdfreactor.webservice.codegen;

import com.dallator.pdfreactor.api.Api;
import com.dallator.pdfreactor.api.ComplexType;
import com.dallator.pdfreactor.webservice.cli.ClientCodeGenerator;

public class JavaGenerator extends JavaGeneratorBase {
  private final static String clientPackageName = "com.dallator.pdfreactor.webservice.client";

  @Override
  protected void writePackage() {
    output.append(clientPackageName);
  }

  @Override
  protected void appendGeneratedAnnotation() {
  }

	@Override
  protected void writeComplexType(ComplexType complexType) {
    // Same filter as in the C# generator, applied before the base class writes the type.
    if (complexType.getType() == null || complexType.getType().length() == 0
        || complexType.getApi() == Api.JAVA) {
      return;
    }
    super.writeComplexType(complexType);
  }

  /**
   * Adds the web service's properties that the client's PDFreactor class sets and reads: the API
   * model holds their setters under other names, so it does not list them.
   */
  @Override
  protected void collectMethods() throws Exception {
    super.collectMethods();
    addTypedProperty("clientName", String.class.getCanonicalName(), null);
    addTypedProperty("clientVersion", Integer.class.getCanonicalName(), null);
    addTypedProperty("keepDocument", Boolean.class.getCanonicalName(), null);
  }

  @Override
  protected void writeImports() {
  }

  @Override
  protected void writeExposeAnnotation(String name, boolean required) {
  }

  @Override
  protected void writeToArguments(ComplexType type) {
  }

  @Override
  protected void writeClassSuffix() {
  }

  @Override
  protected void writeAnnotations() {
  }

  @Override
  protected boolean isJavaOnlyIncluded() {
    return false;
  }

	@Override
	protected boolean isExcluded(String name) {
		// internalNames is filled by collectMethods before each method's property is written, so
		// the check sees the current name.
		return internalNames.contains(name);
	}

  @Override
  protected String getOutputFileName() {
    return "Configuration.java";
  }

  @Override
  protected String getApiName() {
    // License placeholders name the client product rather than the class-derived name.
    return ClientCodeGenerator.productName;
  }
}
