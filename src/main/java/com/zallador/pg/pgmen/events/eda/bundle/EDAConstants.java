/*
 * Builds the relative paths and file names for the emitter bundle by joining its parts with
 * forward slashes: the template files, the generated emit.xml and blueprint.xml, the bundle
 * manifest, and the jar's place under common/nerv/bundles.
 */
package com.zallador.pg.pgmen.events.eda.bundle;

/**
 * Paths and file names used to build the Nerv emitter bundle.
 */
public interface EDAConstants 
{

    public static final String FILE_SEPARATOR = "/";
    public static final String NERV_ROOT_DIR = "resources/nerv";
    public static final String EMIT_XML_FILE = "emit.xml";
    public static final String OSGI_DIR = "OSGI-INF";
    public static final String BLUEPRINT_DIR = "blueprint";
    public static final String BLUEPRINT_XML_FILE = "blueprint.xml";
    public static final String NERV_BUNDLE_DIR = NERV_ROOT_DIR +FILE_SEPARATOR+ "bundle";
    /**
     * Resolves to "resources/nerv/bundle/OSGI-INF/blueprint", where both generated XML files are
     * written.
     */
    public static final String BLUEPRINT_PATH = NERV_BUNDLE_DIR + FILE_SEPARATOR + OSGI_DIR + FILE_SEPARATOR + BLUEPRINT_DIR;
    public static final String MANIFEST_DIR = NERV_BUNDLE_DIR + FILE_SEPARATOR + "META-INF";
    public static final String MANIFEST_FILE = "MANIFEST.MF";
    /**
     * Resolves to "resources/nerv/templates/emit.xml"; the blueprint template sits beside it.
     */
    public static final String EMIT_XML_TEMPLATE = NERV_ROOT_DIR +FILE_SEPARATOR +"templates"+ FILE_SEPARATOR +EMIT_XML_FILE;
    public static final String BLUEPRINT_XML_TEMPLATE = NERV_ROOT_DIR +FILE_SEPARATOR +"templates"+ FILE_SEPARATOR +BLUEPRINT_XML_FILE;
    /**
     * Starts with a separator so it can be appended directly to the SAG home, giving e.g.
     * "C:/ZallaDor/common/nerv/bundles".
     */
    public static final String NERV_BUNDLE_LOC = FILE_SEPARATOR + "common" + FILE_SEPARATOR + "nerv" + FILE_SEPARATOR + "bundles";
    /**
     * The bundler writes the jar to the SAG home, then NERV_BUNDLE_LOC, then "/" and this name.
     */
    public static final String MEDIATOR_BUNDLE_NAME = "emit.MediatorEvents.jar";
    public static final String SAG_DEFAULT_LOCATION = "C:/ZallaDor";

}
