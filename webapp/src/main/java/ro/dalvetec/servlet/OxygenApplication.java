/*
 * Registers the application's REST endpoints and providers with the JAX-RS runtime. Two fixed
 * lists, one of resource classes and one of provider classes, are merged once, in a static
 * initializer, into a single set that getClasses hands to the runtime.
 */
package ro.dalvetec.servlet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import org.jboss.resteasy.plugins.interceptors.GZIPEncodingInterceptor;

import ro.dalvetec.servlet.admin.RESTAdminFilesService;
import ro.dalvetec.servlet.admin.RESTAdminFrameworks;
import ro.dalvetec.servlet.admin.RESTAdminLicense;
import ro.dalvetec.servlet.admin.RESTAdminOptions;
import ro.dalvetec.servlet.admin.RESTAdminPing;
import ro.dalvetec.servlet.admin.RESTAdminPlugins;
import ro.dalvetec.servlet.attributes.RESTAttributesManager;
import ro.dalvetec.servlet.cc.RESTContentCompletionConfiguration;
import ro.dalvetec.servlet.cc.RESTContentCompletionManager;
import ro.dalvetec.servlet.config.DenyRequestsFromOxygenFilter;
import ro.dalvetec.servlet.errors.DefaultExceptionHandler;
import ro.dalvetec.servlet.files.RESTFileService;
import ro.dalvetec.servlet.findreplace.RESTFindReplaceSupport;
import ro.dalvetec.servlet.review.RESTReviewController;
import ro.dalvetec.servlet.validation.AuthorDocumentAsyncValidator;
import ro.dalvetec.servlet.validation.RESTDocumentValidator;
import ro.dalvetec.servlet.validation.RESTQuickFix;

/**
 * Every resource listed below is served at the path its @Path gives, relative to the web
 * application's context path: web.xml maps the dispatcher at /rest/*, /rest-public/* and /admin/*, so the
 * @ApplicationPath is not used.
 */
@ApplicationPath("/rest/")
public class OxygenApplication extends Application {
	
	/**
	 * Resource classes. Order does not matter, because the classes are merged into an unordered
	 * HashSet.
	 */
	private static final List<Class<?>> RESOURCES = Arrays.asList(
			AuthorDocumentAsyncValidator.class,
			RESTActionsManager.class,
			RESTAdminFrameworks.class,
			RESTAdminFilesService.class,
			RESTAdminLicense.class,
			RESTAdminOptions.class,
			RESTAdminPing.class,
			RESTAdminPlugins.class,
			RESTAssetLoader.class,
			RESTAssetLoaderDev.class,
			RESTAttributesManager.class,
			RESTContentCompletionManager.class,
			RESTContentCompletionConfiguration.class,
			RESTDocumentControllers.class,
			RESTDocumentManager.class,
			RESTDocumentValidator.class,
			RESTFileBrowser.class,
			RESTFileService.class, 
			RESTFindReplaceSupport.class, 
			RESTFormControlsSupport.class,
			RESTReviewController.class,
			RESTStatus.class,
			RESTDitaSupport.class,
			RESTDitamapSupport.class,
			RESTSpellChecker.class,
			RESTQuickFix.class,
			RESTStylesManager.class,
			RESTPluginAssetsLoader.class,
			RESTApplicationAuthentication.class
			
			);
	
	/**
	 * Provider classes, registered alongside the resources. GZIPEncodingInterceptor comes from
	 * RESTEasy and gzip-encodes responses for clients that accept that encoding.
	 */
	private static final List<Class<?>> PROVIDERS = Arrays.asList(
			BooleanMessageBodyWriter.class,
			DefaultExceptionHandler.class,
			GZIPEncodingInterceptor.class,
			DenyRequestsFromOxygenFilter.class
	);

	/**
	 * Filled exactly once, when the class initializes, so it is complete before the runtime can
	 * call getClasses.
	 */
	private static final Set<Class<?>> CLASSES = new HashSet<>();
	static {
		// Any class listed twice, even across both lists, ends up in the set only once.
		CLASSES.addAll(RESOURCES);
		CLASSES.addAll(PROVIDERS);
	}
	
	/**
	 * The runtime calls this to discover every class to instantiate or register.
	 */
	@Override
	public Set<Class<?>> getClasses() {
		// Every call returns the same set instance rather than building a new one.
		return CLASSES;
	}
}
