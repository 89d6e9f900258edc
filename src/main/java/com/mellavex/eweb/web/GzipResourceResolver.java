/*
 * Resource resolver that first lets the rest of the chain resolve. For an existing .js or .css
 * resource, requested by a client whose Accept-Encoding mentions gzip, it returns an in-memory
 * gzip copy marked as an EncodedResource. URL path resolution passes straight through. Compression
 * runs again on every resolution with no caching, and a failure falls back to the uncompressed
 * resource.
 */
package com.mellavex.eweb.web;

import com.mellavex.util.StmFunc;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.web.servlet.resource.AbstractResourceResolver;
import org.springframework.web.servlet.resource.EncodedResource;
import org.springframework.web.servlet.resource.ResourceResolverChain;

/**
 * 开发模式下的资源解析：浏览器接受gzip时，.js和.css资源即时压缩后以gzip编码返回，其它请求按原样解析
 */
public class GzipResourceResolver extends AbstractResourceResolver {

	@Override
	protected Resource resolveResourceInternal(HttpServletRequest request, String requestPath, List<? extends Resource> locations,
			ResourceResolverChain chain) {
		Resource resource = chain.resolveResource(request, requestPath, locations);
		// A null request, a missing resource or any other extension returns the chain's result
		// unchanged.
		if (resource == null || request == null || !resource.exists() || !isGzipable(requestPath))
			return resource;
		String ae = request.getHeader("Accept-Encoding");
		// A case-insensitive substring test, so any header value containing gzip counts.
		if (ae == null || ae.toLowerCase().indexOf("gzip") == -1)
			return resource;
		try {
			return new GzippedResource(resource);
		} catch (IOException e) {
			// logger is inherited from AbstractResourceResolver.
			logger.warn("gzip " + requestPath + " failed", e);
			return resource;
		}
	}

	@Override
	protected String resolveUrlPathInternal(String resourceUrlPath, List<? extends Resource> locations, ResourceResolverChain chain) {
		return chain.resolveUrlPath(resourceUrlPath, locations);
	}

	private static boolean isGzipable(String path) {
		// Lower-casing lets A.JS match; a null path counts as not compressible.
		String p = path == null ? "" : path.toLowerCase();
		return p.endsWith(".js") || p.endsWith(".css");
	}

	/**
	 * 内容为原资源gzip压缩后的字节，文件名和修改时间取原资源的
	 */
	private static final class GzippedResource extends ByteArrayResource implements EncodedResource {
		private final Resource original;

		GzippedResource(Resource original) throws IOException {
			// The whole resource is read and compressed here, so both the original bytes and the
			// gzip copy are in memory during construction.
			super(gzip(original));
			this.original = original;
		}

		private static byte[] gzip(Resource r) throws IOException {
			InputStream in = r.getInputStream();
			try {
				return StmFunc.gzipBytes(StmFunc.stm2bytes(in));
			} finally {
				in.close();
			}
		}

		@Override
		public String getContentEncoding() {
			// Spring's resource handling reads this value to set the Content-Encoding header.
			return "gzip";
		}

		@Override
		public String getFilename() {
			// Filename and modification time come from the original, so media type detection and
			// Last-Modified match the uncompressed file.
			return original.getFilename();
		}

		@Override
		public long lastModified() throws IOException {
			return original.lastModified();
		}

		@Override
		public String getDescription() {
			return "gzipped " + original.getDescription();
		}
	}
}
