package com.dorviza.cloud.utilscala.aws.asdk

import java.util.concurrent.TimeUnit

import com.amazonaws.regions.{ DefaultAwsRegionProviderChain, Region, Regions }
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import com.typesafe.config.Config

import scala.concurrent.duration._

object AWSConfig {

  val prefix_aws = "com.dorviza.core.util.aws"

  val prefix_signing = s"$prefix_aws.signing"

  val prefix_lambda = s"$prefix_aws.lambda"

  val prefix_s3 = s"$prefix_aws.s3"

  // ---

  /** The timeout for the creation of a strict entity in [[AWSAkkaHttp]].
   * $ - config key: `com.dorviza.core.util.aws.signing.to-strict-timeout`
   * $ - config value: timeout in milliseconds
   */
  val key_toStrictTimeout: String = s"$prefix_signing.to-strict-timeout"
  /**
   * getDuration accepts HOCON units and truncates to whole milliseconds, so "30s" gives 30000 ms
   * and "1500us" gives 1 ms. A missing key throws ConfigException.
   */
  def toStrictTimeout(implicit config: Config): FiniteDuration =
    config.getDuration(key_toStrictTimeout, TimeUnit.MILLISECONDS).millis

  /** The AWS auth update interval for request signing.
   * $ - config key: `com.dorviza.core.util.aws.signing.awsauth-update-interval`
   * $ - config value: update interval in milliseconds
   */
  val key_awsauthUpdateInterval: String = s"$prefix_signing.awsauth-update-interval"
  def awsauthUpdateInterval(implicit config: Config): FiniteDuration =
    config.getDuration(key_awsauthUpdateInterval, TimeUnit.MILLISECONDS).millis

  /** The timeout for the creation of a strict lambda response entity.
   * $ - config key: `com.dorviza.core.util.aws.lambda.to-strict-timeout`
   * $ - config value: timeout in milliseconds
   */
  val key_lambdaToStrictTimeout: String = s"$prefix_lambda.to-strict-timeout"
  def lambdaToStrictTimeout(implicit config: Config): FiniteDuration =
    config.getDuration(key_lambdaToStrictTimeout, TimeUnit.MILLISECONDS).millis

  /**
   * Lazy, so a missing or unknown region fails only on first use, not when the object loads.
   * Because it is a lazy val, a failed first use is retried on the next access.
   */
  lazy val defaultRegion: Region =
    Region.getRegion(Regions.fromName((new DefaultAwsRegionProviderChain).getRegion))

  /** S3 (esko) config: should Amazon S3 Transfer Acceleration be enabled
   * $ - config key: `com.dorviza.core.util.aws.s3.accelerate`
   * $ - config value: true or false
   */
  val key_s3Accelerate = s"$prefix_s3.accelerate"
  def s3Accelerate(implicit config: Config): Boolean =
    // Throws if the key is missing or its value is not a boolean.
    config.getBoolean(key_s3Accelerate)

  // ---

  object Implicits {

    /** @see [[AmazonS3ClientBuilder]] */
    final implicit class AmazonS3ClientBuilderEsko(val builder: AmazonS3ClientBuilder) extends AnyVal {

      /** Set Enable Accelerate Mode if config [[s3Accelerate]] is true. Returns the builder for method chaining. */
      def conditionalEnableAccelerateMode()(implicit config: Config): AmazonS3ClientBuilder = {
        // When acceleration is off, the same builder is returned unchanged.
        if (AWSConfig.s3Accelerate(config)) builder.enableAccelerateMode() else builder
      }
    }

  }

}
