package com.mellavex.eweb;

import com.mellavex.eweb.web.JavaWebApplicationListener;
import com.mellavex.vfs2.Vfs2;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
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
}
