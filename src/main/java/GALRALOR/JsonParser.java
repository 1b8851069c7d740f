package GALRALOR;

/**
 * Type of CPUID's jsonParser field, which CPUID resets to null and nothing else uses.
 */
public class JsonParser
{
}
