/*
 * Spring Boot entry point that builds the root context and defines the VFS bean, the web
 * application listener and a Tomcat customizer. The customizer adds a lifecycle listener to each
 * Tomcat context. On the configure-start event, addWebResources mounts every classpath
 * META-INF/resources directory as a web resource set, unless the application class loader is a
 * URLClassLoader.
 */
package com.mellavex.eweb;

import com.mellavex.eweb.web.JavaWebApplicationListener;
import com.mellavex.vfs2.Vfs2;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.WebResourceRoot;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.embedded.EmbeddedServletContainerCustomizer;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.context.annotation.Bean;

/**
 * 程序入口，创建根上下文。
 * <p>
 * 根上下文只扫描 webinit 包，其余组件由 XUIServlet 的 web 上下文（{@link com.mellavex.eweb.web.RefreshContextConfiguration}）创建。
 */
@SpringBootApplication(scanBasePackages = "com.mellavex.eweb.webinit")
public class EwebApplication {

	public static void main(String[] args) {
		SpringApplication.run(EwebApplication.class, args);
	}

	/**
	 * 程序的vfs，存放在 eweb.vfs.root 指定的目录中，缺省为工作目录下的 vfs
	 */
	@Bean
	public Vfs2 vfs2(@Value("${eweb.vfs.root:vfs}") String root) {
		return new Vfs2(new File(root));
	}

	@Bean
	public JavaWebApplicationListener javaWebApplicationListener() {
		return new JavaWebApplicationListener();
	}

	/**
	 * 让 servlet 上下文读到类路径中 META-INF/resources 下的 web 文件（JavaWebApplicationListener.getInputStreamOfWebFile）。
	 * Spring Boot 1.5 只在 URLClassLoader 下（java -jar）自己做，JDK 9 以后的 mvn spring-boot:run 在这里补上
	 */
	@Bean
	public EmbeddedServletContainerCustomizer webResources() {
		// The cast assumes the embedded container factory is Tomcat's; with any other factory it
		// throws ClassCastException.
		return container -> ((TomcatEmbeddedServletContainerFactory) container).addContextCustomizers(context ->
				context.addLifecycleListener(event -> {
					// Only the configure-start event triggers the mount, so it runs once per
					// context start.
					if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
						addWebResources(context);
					}
				}));
	}

	private static void addWebResources(Context context) {
		ClassLoader loader = EwebApplication.class.getClassLoader();
		// Returning here leaves the URLClassLoader case to Spring Boot's own handling.
		if (loader instanceof URLClassLoader) {
			return;
		}
		try {
			Enumeration<URL> urls = loader.getResources("META-INF/resources");
			while (urls.hasMoreElements()) {
				String url = urls.nextElement().toString();
				// Each URL ends with META-INF/resources; cutting that suffix leaves the enclosing
				// root, e.g. jar:file:/a.jar!/META-INF/resources becomes jar:file:/a.jar!/,
				// mounted at / with /META-INF/resources as the internal path.
				context.getResources().createWebResourceSet(WebResourceRoot.ResourceSetType.RESOURCE_JAR, "/",
						new URL(url.substring(0, url.length() - "META-INF/resources".length())), "/META-INF/resources");
			}
		} catch (IOException e) {
			// Rethrown unchecked because the lifecycle listener cannot throw IOException.
			throw new IllegalStateException(e);
		}
	}
}
