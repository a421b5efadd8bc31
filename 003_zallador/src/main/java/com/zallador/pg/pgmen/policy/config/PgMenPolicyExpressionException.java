package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.exceptions.IPgMenPolicyExpressionException;
import com.zallador.pg.pgmen.PgMenException;

/**
 * An exception thrown during policy expression validation.
 * <p>
 * Extends {@link PgMenException} to provide an
 * implementation of {@link IPgMenPolicyExpressionException}.
 */
public class PgMenPolicyExpressionException extends PgMenException
    implements IPgMenPolicyExpressionException
{
  /** Unique number */
  private static final long serialVersionUID = 1L;
  /**
   * Constructor which requires a message key, the "thrower" and a Java Throwable.
   * <p>
   * Developers <b>should always provide a cause</b> when constructing this
   * exception. The cause should be the Java Throwable (if present) which has actually
   * caused this exception to be thrown. If no Java Throwable is present, the cause is
   * the call stack.
   * 
   * @param msgKey message key
   * @param exceptionThrower object that throws the exception
   * @param exceptionCause cause of the exception
   */
  public PgMenPolicyExpressionException(String msgKey, Object exceptionThrower, Throwable exceptionCause)
  {
    // All three arguments go to PgMenException unchanged.
    super(msgKey, exceptionThrower, exceptionCause);
  }
  
  /**
   * Constructor which requires a message key, message substitutions array and the "thrower".
   * 
   * @param msgKey message key
   * @param msgSubstitutions message substitutions
   * @param exceptionThrower object that throws the exception
   */
  public PgMenPolicyExpressionException(String msgKey, Object[] msgSubstitutions, Object exceptionThrower)
  {
    // A call with an Object[] second argument and a non-Throwable third argument resolves here
    // rather than to the cause constructor.
    super(msgKey, msgSubstitutions, exceptionThrower);
  }
  
  /**
   * Constructor which requires a message key and a bundle base name, in order to support
   * components which define their own exception keys.
   * 
   * @param msgKey message key
   * @param msgSubstitution message substitution
   * @param bundleBaseName base name of the message bundle
   * @param bundleClassLoader class loader of the message bundle
   */
  public PgMenPolicyExpressionException(String msgKey, Object msgSubstitution, String bundleBaseName,
      ClassLoader bundleClassLoader)
  {
    // With a String third argument this constructor is chosen over the four-argument form whose
    // bundle name comes first.
    super(msgKey, msgSubstitution, bundleBaseName, bundleClassLoader);
  }
  
  /**
   * Constructor which takes a message bundle base property file, 
   * message id, parameters and class loader parameters.
   * @param inBundleName base name of the message bundle
   * @param inKey message key
   * @param inParams message parameters
   * @param inLoader class loader of the message bundle
   */
  public PgMenPolicyExpressionException(String inBundleName, String inKey, Object[] inParams,
      ClassLoader inLoader)
  {
    // The order differs from the superclass. The bundle name comes first here but is passed third,
    // after the key and the parameters.
    super(inKey, inParams, inBundleName, inLoader);
  }
  
  /**
   * Constructor which takes a message bundle base property file, 
   * message id, parameters and class loader parameters.
   * @param inBundleName base name of the message bundle
   * @param inKey message key
   * @param inParams message parameters
   * @param inThrow cause of the exception
   * @param inLoader class loader of the message bundle
   */
  public PgMenPolicyExpressionException(String inBundleName, String inKey, Object[] inParams,
      Throwable inThrow, ClassLoader inLoader)
  {
    // The bundle name comes first here but is passed fourth. The cause goes third, between the
    // parameters and the bundle name.
    super(inKey, inParams, inThrow, inBundleName, inLoader);
  }
}
