<?xml version="1.0" encoding="UTF-8"?>
<!-- Attributes of an object: display, edit form (saveContent.sap) and form for a new object
     (newContent.sap). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:variable name="obj" select="/*/object"/>
  <xsl:variable name="oq" select="concat('_CLASS=', $obj/@class, '&amp;_LOIO=', $obj/@id)"/>
  <xsl:variable name="pq" select="concat('&amp;_PHIO=', $obj/@phioId, '&amp;_PCLASS=', $obj/@phioClass)"/>
  <xsl:variable name="isNew" select="$obj/@new = 'yes'"/>
  <xsl:variable name="isEdit" select="/*/@isEditMode = 'yes'"/>

  <xsl:template match="/">
    <xsl:variable name="title">
      <xsl:call-template name="label">
        <xsl:with-param name="id">
          <xsl:choose>
            <xsl:when test="$isNew">title.newContent</xsl:when>
            <xsl:otherwise>title.attributes</xsl:otherwise>
          </xsl:choose>
        </xsl:with-param>
      </xsl:call-template>
    </xsl:variable>
    <html>
      <xsl:call-template name="head">
        <xsl:with-param name="title" select="$title"/>
      </xsl:call-template>
      <body>
        <xsl:call-template name="menu"/>
        <h1><xsl:value-of select="$title"/></h1>
        <xsl:call-template name="messages"/>
        <p>
          <xsl:call-template name="label"><xsl:with-param name="id" select="'label.object'"/></xsl:call-template>
          <xsl:text>: </xsl:text>
          <xsl:value-of select="$obj/@class"/>
          <xsl:text> </xsl:text>
          <xsl:value-of select="$obj/@id"/>
          <xsl:if test="$isNew">
            <xsl:text> (</xsl:text>
            <xsl:value-of select="$obj/@template"/>
            <xsl:text>)</xsl:text>
          </xsl:if>
        </p>
        <xsl:call-template name="accessInfo"/>
        <xsl:choose>
          <xsl:when test="$isEdit">
            <xsl:call-template name="editForm"/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:call-template name="display"/>
          </xsl:otherwise>
        </xsl:choose>
      </body>
    </html>
  </xsl:template>

  <xsl:template name="accessInfo">
    <xsl:if test="string(/*/title) != '' or string(/*/email) != '' or string(/*/kw-link-url) != '' or string(/*/relative-url) != ''">
      <table>
        <xsl:if test="string(/*/title) != ''">
          <tr><td><xsl:call-template name="label"><xsl:with-param name="id" select="'label.title'"/></xsl:call-template></td><td><xsl:value-of select="/*/title"/></td></tr>
        </xsl:if>
        <xsl:if test="string(/*/email) != ''">
          <tr><td><xsl:call-template name="label"><xsl:with-param name="id" select="'label.email'"/></xsl:call-template></td><td><xsl:value-of select="/*/email"/></td></tr>
        </xsl:if>
        <xsl:if test="string(/*/kw-link-url) != ''">
          <tr><td><xsl:call-template name="label"><xsl:with-param name="id" select="'label.kwLinkUrl'"/></xsl:call-template></td><td><a href="{/*/kw-link-url}"><xsl:value-of select="/*/kw-link-url"/></a></td></tr>
        </xsl:if>
        <xsl:if test="string(/*/relative-url) != ''">
          <tr><td><xsl:call-template name="label"><xsl:with-param name="id" select="'label.relativeUrl'"/></xsl:call-template></td><td><xsl:value-of select="/*/relative-url"/></td></tr>
        </xsl:if>
      </table>
    </xsl:if>
  </xsl:template>

  <!-- read-only view with the links to the other object actions -->
  <xsl:template name="display">
    <p>
      <a href="content_get.sap?{$oq}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.showContent'"/></xsl:call-template></a>
      <xsl:text> | </xsl:text>
      <a href="sync.sap?{$oq}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.sync'"/></xsl:call-template></a>
      <xsl:text> | </xsl:text>
      <a href="editContent.sap?{$oq}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.edit'"/></xsl:call-template></a>
      <xsl:if test="$obj/@isStructure = 'yes' or $obj/@isDirectory = 'yes'">
        <xsl:text> | </xsl:text>
        <a href="selectClass.sap?{$oq}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.newContent'"/></xsl:call-template></a>
      </xsl:if>
    </p>
    <h2><xsl:call-template name="label"><xsl:with-param name="id" select="'label.properties'"/></xsl:call-template></h2>
    <table border="1">
      <xsl:for-each select="/*/properties/property[not(@hidden = 'yes')]">
        <tr>
          <td><xsl:value-of select="@description"/></td>
          <td>
            <!-- the text of the value that is set; the key where the value has no text in the range -->
            <xsl:choose>
              <xsl:when test="allowed-values/range-value[@selected = 'yes']">
                <xsl:value-of select="allowed-values/range-value[@selected = 'yes']/@description"/>
              </xsl:when>
              <xsl:otherwise><xsl:value-of select="@value"/></xsl:otherwise>
            </xsl:choose>
          </td>
        </tr>
      </xsl:for-each>
    </table>
    <h2><xsl:call-template name="label"><xsl:with-param name="id" select="'label.components'"/></xsl:call-template></h2>
    <ul>
      <xsl:for-each select="/*/components/download-url[@url != '']">
        <li><a href="{@url}"><xsl:value-of select="@filename"/></a></li>
      </xsl:for-each>
    </ul>
    <form method="post" action="deleteContent.sap?{$oq}">
      <input type="submit">
        <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.delete'"/></xsl:call-template></xsl:attribute>
      </input>
    </form>
  </xsl:template>

  <!-- Edit form; the field names are the property names, FILE_DELETE_*, FILE_UPLOAD_*, FILE_ADD,
       NEW_TYPE and the submit button SAVE_ALL. -->
  <xsl:template name="editForm">
    <xsl:variable name="action">
      <xsl:choose>
        <xsl:when test="$isNew"><xsl:value-of select="concat('newContent.sap?', $oq)"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="concat('saveContent.sap?', $oq, $pq)"/></xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <form method="post" enctype="multipart/form-data" action="{$action}">
      <xsl:if test="$isNew">
        <input type="hidden" name="NEW_TYPE" value="{$obj/@template}"/>
      </xsl:if>
      <h2><xsl:call-template name="label"><xsl:with-param name="id" select="'label.properties'"/></xsl:call-template></h2>
      <xsl:for-each select="/*/properties/property[@hidden = 'yes' and @maintainable = 'yes']">
        <input type="hidden" name="{@name}" value="{@value}"/>
      </xsl:for-each>
      <table border="1">
        <xsl:for-each select="/*/properties/property[not(@hidden = 'yes')]">
          <tr>
            <td>
              <xsl:value-of select="@description"/>
              <xsl:if test="@mandatory = 'yes' and @maintainable = 'yes'"> *</xsl:if>
            </td>
            <td>
              <xsl:choose>
                <xsl:when test="@maintainable = 'yes' and allowed-values">
                  <select name="{@name}">
                    <xsl:for-each select="allowed-values/range-value">
                      <option value="{@value}">
                        <xsl:if test="@selected = 'yes'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
                        <xsl:value-of select="@description"/>
                      </option>
                    </xsl:for-each>
                  </select>
                </xsl:when>
                <xsl:when test="@maintainable = 'yes'">
                  <input type="text" name="{@name}" value="{@value}" size="60">
                    <xsl:if test="number(@length) &gt; 0"><xsl:attribute name="maxlength"><xsl:value-of select="@length"/></xsl:attribute></xsl:if>
                  </input>
                </xsl:when>
                <xsl:otherwise><xsl:value-of select="@value"/></xsl:otherwise>
              </xsl:choose>
            </td>
          </tr>
        </xsl:for-each>
      </table>
      <p>* <xsl:call-template name="label"><xsl:with-param name="id" select="'label.mandatory'"/></xsl:call-template></p>
      <h2><xsl:call-template name="label"><xsl:with-param name="id" select="'label.components'"/></xsl:call-template></h2>
      <table border="1">
        <xsl:for-each select="/*/components/download-url">
          <tr>
            <td><xsl:value-of select="@filename"/></td>
            <xsl:if test="/*/components/@edit = 'yes'">
              <td>
                <input type="checkbox" name="FILE_DELETE_{@filename}" value="{@filename}"/>
                <xsl:call-template name="label"><xsl:with-param name="id" select="'label.deleteFile'"/></xsl:call-template>
              </td>
              <td>
                <xsl:call-template name="label"><xsl:with-param name="id" select="'label.replaceFile'"/></xsl:call-template>
                <xsl:text> </xsl:text>
                <input type="file" name="FILE_UPLOAD_{@filename}"/>
              </td>
            </xsl:if>
          </tr>
        </xsl:for-each>
      </table>
      <xsl:if test="/*/components/@edit = 'yes'">
        <p>
          <xsl:call-template name="label"><xsl:with-param name="id" select="'label.addFile'"/></xsl:call-template>
          <xsl:text> </xsl:text>
          <input type="file" name="FILE_ADD"/>
        </p>
      </xsl:if>
      <p>
        <input type="submit" name="SAVE_ALL">
          <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.save'"/></xsl:call-template></xsl:attribute>
        </input>
        <xsl:text> </xsl:text>
        <xsl:choose>
          <xsl:when test="$isNew">
            <a href="content_get.sap?{$oq}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.cancel'"/></xsl:call-template></a>
          </xsl:when>
          <xsl:otherwise>
            <a href="cancelEdit.sap?{$oq}{$pq}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.cancel'"/></xsl:call-template></a>
          </xsl:otherwise>
        </xsl:choose>
      </p>
    </form>
  </xsl:template>

</xsl:stylesheet>
