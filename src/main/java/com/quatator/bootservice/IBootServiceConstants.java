package com.quatator.bootservice;

/**
 * Common constants for the boot service classes.
 */
public interface IBootServiceConstants {
    /** Property key listing the boot service provider class names */
    public static final String boot_service_providers = "boot_service_providers";
}
