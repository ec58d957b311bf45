/*
 * Declares FileReader-named read calls that each take a Blob from the javascript.objects package,
 * not ProtoBlob, plus a no-argument abort.
 */
package com.dallator.xml.core.javascript.dom;

import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.javascript.objects.Blob;

@ProtoInterface("FileReader")
public interface ProtoFileReader {

    @IdlParams(validCounts = 1)
    void readAsArrayBuffer(Blob blob);

    @IdlParams(validCounts = 1)
    void readAsBinaryString(Blob blob);

    @IdlParams(validCounts = 1)
    void readAsDataURL(Blob blob);

    /**
     * label lies past nonOptionalCount 1; readAsText is the only call here with two parameters.
     */
    @IdlParams(validCounts = {1,2}, nonOptionalCount=1)
    void readAsText(Blob blob, String label);

    @IdlParams(validCounts = 0)
    void abort();

}
