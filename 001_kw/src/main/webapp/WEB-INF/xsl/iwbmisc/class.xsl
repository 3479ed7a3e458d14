<?xml version="1.0" encoding="UTF-8"?>
<!-- Choice of class and template for a new object below the given folder or structure; posts
     NEW_TYPE=class~template (or the class alone for a blank one) to newContent.sap. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:variable name="obj" select="/*/object"/>
  <xsl:variable name="oq" select="concat('_CLASS=', $obj/@class, '&amp;_LOIO=', $obj/@id)"/>

  <xsl:template match="/">
    <xsl:variable name="title">
      <xsl:call-template name="label"><xsl:with-param name="id" select="'title.selectClass'"/></xsl:call-template>
    </xsl:variable>
    <xsl:variable name="blank">
      <xsl:call-template name="label"><xsl:with-param name="id" select="'label.blankTemplate'"/></xsl:call-template>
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
          <xsl:call-template name="label"><xsl:with-param name="id" select="'label.parent'"/></xsl:call-template>
          <xsl:text>: </xsl:text>
          <xsl:value-of select="$obj/@class"/>
          <xsl:text> </xsl:text>
          <xsl:value-of select="$obj/@id"/>
        </p>
        <form method="post" action="newContent.sap?{$oq}">
          <select name="NEW_TYPE">
            <xsl:for-each select="/*/object-classes/class">
              <xsl:variable name="cl" select="@name"/>
              <xsl:variable name="desc" select="@description"/>
              <option value="{$cl}">
                <xsl:value-of select="concat($desc, ' - ', $blank)"/>
              </option>
              <xsl:for-each select="content-type">
                <option value="{concat($cl, '~', @id)}">
                  <xsl:value-of select="concat($desc, ' - ', @description)"/>
                </option>
              </xsl:for-each>
            </xsl:for-each>
          </select>
          <xsl:text> </xsl:text>
          <input type="submit">
            <xsl:attribute name="value"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.continue'"/></xsl:call-template></xsl:attribute>
          </input>
          <xsl:text> </xsl:text>
          <a href="showAttributes.sap?{$oq}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.cancel'"/></xsl:call-template></a>
        </form>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
