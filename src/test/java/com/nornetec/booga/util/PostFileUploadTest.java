package com.nornetec.booga.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import resultserver.ResultServer;

public class PostFileUploadTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The upload reaches the result server stand-in on this machine byte for byte. */
  @Test
  public void uploadedFileArrivesWhole() throws Exception {
    File zip = tmp.newFile("result.zip");
    byte[] bytes = new byte[70000];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) (i * 31 + (i >> 8));
    }
    Files.write(zip.toPath(), bytes);
    File received = tmp.newFolder("received");
    ResultServer server = new ResultServer(received, 0);
    try {
      new PostFileUpload(zip, new URI("http://127.0.0.1:" + server.getPort() + "/receiver/pcma")).upload();
    } finally {
      server.stop();
    }
    File[] stored = received.listFiles();
    assertEquals(1, stored.length);
    assertEquals("1-result.zip", stored[0].getName());
    assertArrayEquals(bytes, Files.readAllBytes(stored[0].toPath()));
  }
}
