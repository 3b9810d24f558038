/*
 * Declares Input as a subtype of OperationSignature with no members of its own.
 */
package com.zallador.cloudstreams.ext.model.soap;

public class Input extends OperationSignature
{
}
