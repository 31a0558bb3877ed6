/*
 * Builds a watermarked, controlled copy of a stored file. render reads the bytes through
 * FileApplicationService, then chooses a path by the lowercased extension: PDFs are stamped page
 * by page, JPEG and PNG images are redrawn with tiled rotated text, and any other extension, or a
 * PDF that fails stamping, is wrapped into a one-page cover PDF that embeds the original bytes.
 * Each result passes through content, which pairs the source hash with a SHA-256 of the produced
 * bytes. Page and pixel limits, as well as rendering failures, surface as a BusinessException
 * carrying HTTP 422 and FILE_WATERMARK_UNSUPPORTED.
 */
package com.dorlefen.finance.archive.application;

import com.dorlefen.finance.shared.api.BusinessException;
import com.dorlefen.finance.shared.api.ErrorCode;
import com.dorlefen.finance.shared.file.FileApplicationService;
import com.dorlefen.finance.shared.file.FileObjectRecord;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class ArchiveWatermarkService {
    /**
     * Upper bound on width times height, checked from the header before decoding; for example,
     * 8000 x 6000 = 48,000,000 is refused.
     */
    private static final long MAX_IMAGE_PIXELS = 40_000_000L;
    /**
     * A PDF over this limit fails in watermarkPdf, and the fallback in
     * watermarkPdfOrControlledCopy then wraps it as a cover PDF instead.
     */
    private static final int MAX_PDF_PAGES = 2_000;
    private static final String VISIBLE_PREFIX = "DORLEFEN CONTROLLED COPY";

    private final FileApplicationService fileService;

    public ArchiveWatermarkService(FileApplicationService fileService) {
        this.fileService = fileService;
    }

    public WatermarkedContent render(FileObjectRecord source, String watermark) {
        byte[] original = fileService.readAvailable(source.getPublicId());
        String extension = source.getExtension().toLowerCase(Locale.ROOT);
        // asciiWatermark turns every character outside printable ASCII into '?', so that the
        // Standard 14 Helvetica fonts used below can encode the text; for example, "José" becomes
        // "Jos?".
        String visibleText = VISIBLE_PREFIX + " | " + asciiWatermark(watermark);
        try {
            return switch (extension) {
                case "pdf" -> content(watermarkPdfOrControlledCopy(source, original, visibleText),
                    "application/pdf",
                    controlledName(source.getOriginalName(), "pdf"),
                    source.getSha256());
                // Both jpg and jpeg are written with the "jpg" ImageIO format name, while the
                // output file name keeps the source extension.
                case "jpg", "jpeg" -> content(watermarkImage(original, visibleText, "jpg"),
                    "image/jpeg",
                    controlledName(source.getOriginalName(), extension),
                    source.getSha256());
                case "png" -> content(watermarkImage(original, visibleText, "png"),
                    "image/png",
                    controlledName(source.getOriginalName(), "png"),
                    source.getSha256());
                // controlledPdf already returns a complete WatermarkedContent, so this branch does
                // not go through content.
                default -> controlledPdf(source, original, visibleText);
            };
        } catch (BusinessException exception) {
            // Rethrown as is so the specific message survives; this catch has to come before the
            // RuntimeException catch, because BusinessException is unchecked.
            throw exception;
        } catch (IOException | RuntimeException exception) {
            // Any other I/O or runtime failure is replaced by one generic 422 message.
            throw new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
                ErrorCode.FILE_WATERMARK_UNSUPPORTED,
                "文件内容无法生成受控水印副本");
        }
    }

    private byte[] watermarkPdfOrControlledCopy(FileObjectRecord source, byte[] original, String text) throws IOException {
        try {
            return watermarkPdf(original, text);
        } catch (IOException | RuntimeException exception) {
            // PDFs that cannot be stamped are wrapped into a controlled copy instead
            return controlledPdf(source, original, text).bytes();
        }
    }

    /**
     * Loads the PDF, checks the page count, and then appends the watermark to each page's existing
     * content; the final true resets the graphics context so that state left behind by the page
     * cannot distort the stamp.
     */
    private byte[] watermarkPdf(byte[] original, String text) throws IOException {
        try (PDDocument document = Loader.loadPDF(original)) {
            if (document.getNumberOfPages() > MAX_PDF_PAGES) {
                throw unsupported("PDF 页数超过受控预览限制");
            }
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            for (PDPage page : document.getPages()) {
                float width = page.getMediaBox().getWidth();
                float height = page.getMediaBox().getHeight();
                try (PDPageContentStream stream = new PDPageContentStream(document, page,
                    PDPageContentStream.AppendMode.APPEND, true, true)) {
                    PDExtendedGraphicsState state = new PDExtendedGraphicsState();
                    // A low alpha combined with a multiply blend tints the page without covering
                    // what is underneath.
                    state.setNonStrokingAlphaConstant(0.16f);
                    state.setBlendMode(BlendMode.MULTIPLY);
                    stream.setGraphicsStateParameters(state);
                    stream.setNonStrokingColor(new Color(176, 31, 45));
                    // Each pass draws one line at 32 degrees starting from x = -80; the bound of
                    // height plus width lets the rotated lines reach across the right side, so an
                    // A4 page (595 x 842) gets y = 40, 190, ..., 1390, which is ten lines.
                    for (float y = 40; y < height + width; y += 150) {
                        stream.beginText();
                        stream.setFont(font, 10);
                        stream.setTextMatrix(Matrix.getRotateInstance(Math.toRadians(32), -80, y));
                        stream.showText(text);
                        stream.endText();
                    }
                    // A small unrotated copy of the text sits near the bottom-left corner of each
                    // page.
                    stream.beginText();
                    stream.setFont(font, 7);
                    stream.newLineAtOffset(18, 12);
                    stream.showText(text);
                    stream.endText();
                }
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            document.save(output);
            return output.toByteArray();
        }
    }

    private byte[] watermarkImage(byte[] original, String text, String format) throws IOException {
        // readBounded returns null both for oversized images and for unreadable ones, so a single
        // message covers both cases.
        BufferedImage decoded = readBounded(original);
        if (decoded == null) {
            throw unsupported("图片尺寸超过受控预览限制或格式无效");
        }
        // JPEG output has no alpha channel, so it gets an RGB buffer, while PNG keeps ARGB.
        int type = "jpg".equals(format) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        BufferedImage outputImage = new BufferedImage(decoded.getWidth(), decoded.getHeight(), type);
        Graphics2D graphics = outputImage.createGraphics();
        try {
            // Filling with white first means any transparent source pixels come out white in both
            // formats.
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, decoded.getWidth(), decoded.getHeight());
            graphics.drawImage(decoded, 0, 0, null);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.22f));
            graphics.setColor(new Color(176, 31, 45));
            // The font size is width/32 clamped to 12..28: a width of 640 gives 20, a width of 200
            // gives 12, and a width of 3000 gives 28.
            int fontSize = Math.max(12, Math.min(28, decoded.getWidth() / 32));
            graphics.setFont(new Font("SansSerif", Font.BOLD, fontSize));
            FontMetrics metrics = graphics.getFontMetrics();
            int textWidth = metrics.stringWidth(text);
            AffineTransform originalTransform = graphics.getTransform();
            // The canvas is rotated -30 degrees about the centre, and the loops run from
            // -width/-height to twice each so the rotated grid still covers the corners; rows are
            // fontSize*6 apart and columns are textWidth + fontSize*5 apart.
            graphics.rotate(-Math.PI / 6, decoded.getWidth() / 2.0, decoded.getHeight() / 2.0);
            for (int y = -decoded.getHeight(); y < decoded.getHeight() * 2; y += fontSize * 6) {
                for (int x = -decoded.getWidth(); x < decoded.getWidth() * 2; x += textWidth + fontSize * 5) {
                    graphics.drawString(text, x, y);
                }
            }
            graphics.setTransform(originalTransform);
        } finally {
            graphics.dispose();
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // ImageIO.write returns false instead of throwing when no writer exists for the format.
        if (!ImageIO.write(outputImage, format, output)) {
            throw unsupported("图片格式不支持写入水印");
        }
        return output.toByteArray();
    }

    /**
     * Null when no reader knows the format, or when the size in the image's header is over
     * MAX_IMAGE_PIXELS; the size is read before any pixel is decoded.
     */
    private static BufferedImage readBounded(byte[] original) throws IOException {
        // Only the first matching reader is tried, reading image index 0 with metadata ignored.
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(original))) {
            if (input == null) {
                return null;
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(input, true, true);
                // The long cast avoids int overflow: 50,000 x 50,000 is 2.5 billion, which wraps
                // around in int arithmetic.
                if ((long) reader.getWidth(0) * reader.getHeight(0) > MAX_IMAGE_PIXELS) {
                    return null;
                }
                return reader.read(0);
            } finally {
                reader.dispose();
            }
        }
    }

    private WatermarkedContent controlledPdf(FileObjectRecord source, byte[] original, String text) throws IOException {
        try (PDDocument document = new PDDocument()) {
            // A default PDPage is US Letter (612 x 792), which is why the title sits at y 730 and
            // the detail lines start at 690 and step down by 24.
            PDPage page = new PDPage();
            document.addPage(page);
            PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                stream.setNonStrokingColor(new Color(176, 31, 45));
                stream.beginText();
                stream.setFont(bold, 16);
                stream.newLineAtOffset(48, 730);
                stream.showText("CONTROLLED ARCHIVE COPY");
                stream.endText();
                stream.setNonStrokingColor(Color.DARK_GRAY);
                // The displayed file name is reduced to ASCII for Helvetica, whereas the
                // attachment specification further down uses the raw original name.
                String[] lines = {
                    "Original file: " + asciiWatermark(source.getOriginalName()),
                    "Original format: " + source.getExtension().toUpperCase(Locale.ROOT),
                    "Original bytes: " + original.length,
                    "Original SHA-256: " + source.getSha256(),
                    "Access watermark: " + text,
                    "The original binary is attached to this controlled PDF."
                };
                float y = 690;
                for (String line : lines) {
                    stream.beginText();
                    stream.setFont(regular, 10);
                    stream.newLineAtOffset(48, y);
                    // Each line is cut at 100 characters so long names or hashes do not run off
                    // the page.
                    stream.showText(truncate(line, 100));
                    stream.endText();
                    y -= 24;
                }
            }
            // The catalog is asked first and a names dictionary is created only when none exists.
            PDDocumentNameDictionary names = document.getDocumentCatalog().getNames();
            if (names == null) {
                names = new PDDocumentNameDictionary(document.getDocumentCatalog());
                document.getDocumentCatalog().setNames(names);
            }
            PDEmbeddedFilesNameTreeNode embeddedFiles = new PDEmbeddedFilesNameTreeNode();
            PDEmbeddedFile embedded = new PDEmbeddedFile(document, new ByteArrayInputStream(original));
            embedded.setSize(original.length);
            PDComplexFileSpecification specification = new PDComplexFileSpecification();
            specification.setFile(source.getOriginalName());
            specification.setEmbeddedFile(embedded);
            // The original bytes are attached as the single embedded file, keyed by the original
            // name.
            embeddedFiles.setNames(Map.of(source.getOriginalName(), specification));
            names.setEmbeddedFiles(embeddedFiles);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            document.save(output);
            return content(output.toByteArray(), "application/pdf",
                controlledName(source.getOriginalName(), "pdf"), source.getSha256());
        }
    }

    private static WatermarkedContent content(byte[] bytes, String mediaType, String fileName, String sourceSha256) {
        // sourceSha256 is passed through unchanged, while derivedSha256 is computed over the bytes
        // being returned.
        return new WatermarkedContent(bytes, mediaType, fileName, sourceSha256, sha256(bytes));
    }

    private static String controlledName(String original, String extension) {
        // A dot at index 0 is not treated as an extension separator, so ".env" keeps its whole
        // name as the base; "report.v2.pdf" becomes "report.v2" plus the fixed suffix plus ".pdf".
        int dot = original.lastIndexOf('.');
        String base = dot > 0 ? original.substring(0, dot) : original;
        return base + "-受控副本." + extension;
    }

    private static String asciiWatermark(String value) {
        // A null value becomes an empty string instead of failing.
        return value == null ? "" : value.replaceAll("[^\\x20-\\x7E]", "?");
    }

    private static String truncate(String value, int maximum) {
        return value.length() <= maximum ? value : value.substring(0, maximum);
    }

    private static BusinessException unsupported(String message) {
        return new BusinessException(HttpStatus.UNPROCESSABLE_ENTITY,
            ErrorCode.FILE_WATERMARK_UNSUPPORTED, message);
    }

    /**
     * Produces lowercase hex, since HexFormat.of() uses lowercase digits.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Because bytes is an array, the record's generated equals and hashCode compare it by
     * reference, not by content.
     */
    public record WatermarkedContent(
        byte[] bytes,
        String mediaType,
        String fileName,
        String sourceSha256,
        String derivedSha256
    ) {
    }
}
